package com.aldelin.linkage.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the running app's version from its package info.
 */
public class AppVersionUtil {

    /**
     * The version reported to the server and shown on the about screen; it is the version name.
     */
    public static String getAppVersion(Context context) {
        // Delegates to the version name, so the result is "" when the package info can't be read.
        return getVersionName(context);
    }

    /**
     * Returns "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionName can be absent from the manifest, so a null is also mapped to "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Looks up the app's own package; flag 0 asks for no extra details.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
