/*
 * Receives a task's outcome: onParsed on the network thread right after parsing, then onSuccess or
 * onError on the main thread.
 */
package com.aldelin.mobilelibrary.b;

public abstract class ResponseCallback<T> {

    private static long sequence = 0;

    public void onStart() {

    }

    public abstract void onSuccess(T data);

    public void onError(ApiException error) {

    }

    public void onParsed(T data) {
    }

}
