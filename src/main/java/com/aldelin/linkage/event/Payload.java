package com.aldelin.linkage.event;

import android.os.Bundle;

/**
 * Exposes a title and a Bundle of extras through read-only getters; the class never assigns either
 * field, so a plain new instance returns null from both.
 */
public class Payload {
    private String title;
    private Bundle extras;

    public String getTitle() {
        return title;
    }

    public Bundle getExtras() {
        return extras;
    }
}
