/*
 * Static accessors for app-wide flags and cached values, all routed through one lazily created
 * PrefsStore with the "APP" prefix, so scalar keys land in the shared preferences as "APP_" plus
 * the name. The guide flag is tied to the app version: setGuideShown stores both the flag and the
 * current version name, and isGuideShown needs both to match, so a new version shows the guide
 * again. Area history is serialized as a whole list through putObject and read back with
 * getObject.
 */
package com.aldelin.linkage.cache;

import com.aldelin.linkage.App;
import com.aldelin.linkage.api.entity.AreaSpecialEntity;
import com.aldelin.linkage.util.AppVersionUtil;

import java.util.ArrayList;

public class AppPrefs extends PrefsStore {
    private static AppPrefs instance = null;

    private AppPrefs() {
        super("APP");
    }

    /**
     * Double-checked lazy creation; the first call builds the store, which in turn obtains the
     * shared PrefsHelper from the application context.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }
        return instance;
    }

    public static void setNavigationImage(String key) {
        getInstance().putString("navigation_img", key);
    }

    public static void setGuideShown(boolean flag) {
        getInstance().putBoolean("show_guide", flag);
        getInstance().putString("last_version", AppVersionUtil.getVersionName(App.getInstance()));
    }

    public static boolean saveAreaHistory(ArrayList<AreaSpecialEntity> areaes) {
        return getInstance().putObject("area_history", areaes);
    }

    public static boolean isGuideShown() {
        String lastVersion = getInstance().getString("last_version", "");
        String curVersion = AppVersionUtil.getVersionName(App.getInstance());
        boolean shown = getInstance().getBoolean("show_guide", false);
        // A stored version name that differs from the running one gives false even when show_guide
        // is true.
        return shown && lastVersion.equals(curVersion);
    }

    public static String getNavigationImage() {
        return getInstance().getString("navigation_img", null);
    }

    public static void setTutorialPublished() {
        getInstance().putBoolean("tutorial_publish", true);
    }

    public static boolean isTutorialPublished() {
        return getInstance().getBoolean("tutorial_publish", false);
    }

    @SuppressWarnings("all")
    public static ArrayList<AreaSpecialEntity> getAreaHistory() {
        // Area history is kept under the bare key "area_history"; only the ArrayList part of the
        // cast is checked at runtime, not the element type.
        Object o = getInstance().getObject("area_history", null);
        return o == null ? null : (ArrayList<AreaSpecialEntity>) o;
    }
}
