/*
 * Global flag, on by default, that decides whether the client logs request failures and passes raw
 * error messages to callbacks.
 */
package com.aldelin.mobilelibrary.b;

public class DebugSwitch {
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        DebugSwitch.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
