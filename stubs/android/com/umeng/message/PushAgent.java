/*
 * Stand-in for the Umeng push SDK's PushAgent (not served by any registry). There is no push
 * server here: the one agent per process keeps its enabled state, its aliases (one per alias
 * type) and the app's service for arriving messages (setPushIntentServiceClass), which a run
 * starts with a message intent as the SDK would; enable(callback) registers at once with a
 * device token made up once per process and calls the callback on the main looper.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> aliases = new HashMap<>();
    private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
    private boolean enabled;
    private Class<? extends UmengBaseIntentService> pushIntentServiceClass;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public synchronized void enable(final IUmengRegisterCallback callback) {
        enabled = true;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRegistered(deviceToken);
                }
            });
        }
    }

    public synchronized void disable() {
        enabled = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** The app's service that each arriving message is handed to. */
    public synchronized void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> type) {
        pushIntentServiceClass = type;
    }

    public synchronized Class<? extends UmengBaseIntentService> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    /** Makes alias the only alias of the given type. */
    public synchronized void setExclusiveAlias(String alias, String aliasType) {
        aliases.put(aliasType, alias);
    }

    /** Removes the alias of the given type if it is this alias. */
    public synchronized void deleteAlias(String alias, String aliasType) {
        String current = aliases.get(aliasType);
        if (current != null && current.equals(alias)) {
            aliases.remove(aliasType);
        }
    }

    /** The alias of the given type, or null. */
    public synchronized String getAlias(String aliasType) {
        return aliases.get(aliasType);
    }
}
