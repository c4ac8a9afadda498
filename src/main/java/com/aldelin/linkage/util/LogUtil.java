/*
 * Passes each tagged message straight to the Android log at debug or error level.
 */
package com.aldelin.linkage.util;

import android.util.Log;

/**
 * Writes to the Android log.
 */
public class LogUtil {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
