/*
 * Stand-in for the Umeng push SDK's Log helper (not served by any registry): writes to
 * android.util.Log; a null message is logged as "null".
 */
package com.umeng.common.message;

public class Log {

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }
}
