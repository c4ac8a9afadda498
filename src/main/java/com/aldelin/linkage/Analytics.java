package com.aldelin.linkage;

import android.app.Activity;
import android.util.Log;

/**
 * Usage statistics: custom events and page visits. No analytics service is configured, so the
 * reports go to the app's log under the tag "Analytics".
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Reports a custom event, for example "EVENT_BOTTOM_BAR_HOME", raised on the given screen.
     */
    public static void onEvent(Activity activity, String eventId) {
        // A null activity is logged as "null" rather than throwing.
        Log.i(TAG, "event " + eventId + " on " + (activity == null ? null : activity.getClass().getSimpleName()));
    }

    /**
     * Called when a page becomes visible; paired with onPageEnd for the same page name.
     */
    public static void onPageStart(String pageName) {
        Log.i(TAG, "page start " + pageName);
    }

    /**
     * Ends the visit that onPageStart opened; the same page name must be passed to both.
     */
    public static void onPageEnd(String pageName) {
        Log.i(TAG, "page end " + pageName);
    }
}
