/*
 * Single shared wrapper around its own EventBus instance, so subscribers registered here receive
 * only events posted through this manager. register and unregister catch and print any bus
 * exception instead of throwing. The main-looper handler forwards message objects to the bus, so
 * those events are posted from the main thread.
 */
package com.aldelin.mobilelibrary.c;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;

public class EventManager {
    public static EventManager instance = new EventManager();
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            // Messages whose obj is null or doesn't implement EventMessage are dropped.
            if (obj != null && obj instanceof EventMessage) {
                eventBus.post(obj);
            }
        }
    };
    private EventBus eventBus = new EventBus();

    private EventManager() {
    }

    public static EventManager getInstance() {
        return instance;
    }


    public void register(Object object) {
        try {
            eventBus.register(object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void unregister(Object object) {
        try {
            eventBus.unregister(object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
