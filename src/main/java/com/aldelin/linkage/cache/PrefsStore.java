/*
 * Namespaced view over the shared PrefsHelper: each instance holds a prefix and turns a key such
 * as "sid" into "USER_sid" for a "USER" store before delegating. putObject and getObject pass the
 * key through unchanged, so objects share one namespace across all stores. Every instance uses the
 * single helper created from the application context.
 */
package com.aldelin.linkage.cache;

import com.aldelin.linkage.App;

public class PrefsStore {
    public String prefix;
    private PrefsHelper store;

    public PrefsStore(String prefix) {
        this.prefix = prefix;
        this.store = PrefsHelper.getInstance(App.getInstance());
    }

    private String prefixKey(String key) {
        return prefix + "_" + key;
    }

    public String getString(String key, String defValue) {
        return store.getString(prefixKey(key), defValue);
    }

    public void putInt(String key, int value) {
        store.putInt(prefixKey(key), value);
    }

    public void putLong(String key, long value) {
        store.putLong(prefixKey(key), value);
    }

    public boolean putObject(String key, Object object) {
        return store.putObject(key, object);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return store.getBoolean(prefixKey(key), defValue);
    }

    public int getInt(String key, int defValue) {
        return store.getInt(prefixKey(key), defValue);
    }

    public long getLong(String key, long defValue) {
        return store.getLong(prefixKey(key), defValue);
    }

    /**
     * A cached or stored object wins; defValue is returned only when the helper yields null,
     * including after a failed read.
     */
    public Object getObject(String key, Object defValue) {
        Object value = store.getObject(key);
        if (value == null) {
            return defValue;
        }
        return value;
    }

    public void remove(String key) {
        store.remove(prefixKey(key));
    }

    public void putString(String key, String value) {
        store.putString(prefixKey(key), value);
    }

    public void putBoolean(String key, boolean value) {
        store.putBoolean(prefixKey(key), value);
    }
}
