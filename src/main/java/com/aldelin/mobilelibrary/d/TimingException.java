/*
 * Wraps another throwable as its cause and holds start and end times, set afterwards through the
 * setters. Both times stay zero until they are set.
 */
package com.aldelin.mobilelibrary.d;

public class TimingException extends Throwable {
    private long startTime;
    private long endTime;


    public TimingException(Throwable throwable) {
        super(throwable);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


}
