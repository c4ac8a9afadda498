package com.aldelin.linkage.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch-millisecond times for display in the default time zone. The formats are shared
 * and not thread-safe, so use them on the main thread.
 */
public class DateFormatUtil {

    /**
     * Locale and time zone are the defaults at the moment the class loads; a later change is not
     * picked up.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static final SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * For example "2017-01-03".
     */
    public static String formatDate(long time) {
        return dateFormat.format(new Date(time));
    }

    /**
     * For example "2017-01-03 09:05".
     */
    public static String formatDateMinute(long time) {
        return dateMinuteFormat.format(new Date(time));
    }

    /**
     * Server fields of type Long may be missing; a null time gives "".
     */
    public static String formatDateMinute(Long time) {
        // Unboxing happens only after the null check; unboxing a null Long would throw
        // NullPointerException.
        return time == null ? "" : formatDateMinute(time.longValue());
    }

    /**
     * For example "2017-01-03 09:05:33".
     */
    public static String formatDateTime(long time) {
        return dateTimeFormat.format(new Date(time));
    }

    /**
     * The time of day only, for example "09:05".
     */
    public static String formatTime(long time) {
        return timeFormat.format(new Date(time));
    }
}
