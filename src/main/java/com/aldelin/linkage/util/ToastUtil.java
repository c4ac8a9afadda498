/*
 * Each method builds a new Toast with Toast.makeText and shows it at once.
 */
package com.aldelin.linkage.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts; showToast uses the long duration, showShortToast the short one.
 */
public class ToastUtil {

    /**
     * resId must name a string resource; makeText looks its text up through the given context.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
