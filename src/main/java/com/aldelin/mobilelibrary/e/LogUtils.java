package com.aldelin.mobilelibrary.e;

import android.util.Log;

/**
 * Debug logging for the library.
 */
public class LogUtils {

    /**
     * Debug level: tag and msg go to android.util.Log as given.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
