/*
 * Stand-in for the Umeng push SDK's UTrack (not served by any registry). There is no statistics
 * server here: the one tracker per process records the messages reported as dismissed.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.List;

public class UTrack {

    private static UTrack instance;

    private final List<UMessage> dismissed = new ArrayList<>();

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public synchronized void trackMsgDismissed(UMessage message) {
        dismissed.add(message);
    }

    /** The messages reported as dismissed so far, oldest first. */
    public synchronized List<UMessage> getDismissedMessages() {
        return new ArrayList<>(dismissed);
    }
}
