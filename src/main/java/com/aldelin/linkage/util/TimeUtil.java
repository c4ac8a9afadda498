package com.aldelin.linkage.util;

/**
 * Throttles repeated requests.
 */
public class TimeUtil {

    /**
     * A request made less than this long ago is not repeated: 60 seconds.
     */
    private static final long EXPIRE_INTERVAL = 60 * 1000L;

    /**
     * True when the given time stamp (milliseconds, 0 for never) is more than EXPIRE_INTERVAL in
     * the past.
     */
    public static boolean isExpired(long time) {
        // For 0 the difference is the current time, so a request never made counts as expired.
        // Exactly 60 s ago is not yet expired.
        return System.currentTimeMillis() - time > EXPIRE_INTERVAL;
    }
}
