/*
 * Process-wide preference cache in front of the default SharedPreferences: each put stores the
 * value in an in-memory map at once and queues a key/value pair, and a background thread later
 * drains the queue into one editor and applies it. Reads check the memory map first and fall back
 * to the preferences only when the cached value has the expected type. Objects are saved as Base64
 * text of their Java serialization, while the live object is cached. Observer updates carrying a
 * Pair feed the same queue but use a delayed, reused save thread.
 */
package com.aldelin.linkage.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class PrefsHelper implements Observer {
    private static PrefsHelper instance;
    /**
     * Latest value per full key, shared by all PrefsStore instances; getObject also fills it on a
     * successful first read.
     */
    private HashMap<String, Object> memory;
    /**
     * Writes waiting for flushPending in the order they were made, so a later put to the same key
     * overrides an earlier one within the same editor.
     */
    private final ConcurrentLinkedQueue<Pair<String, Object>> pending;
    private SharedPreferences prefs;
    private Thread syncThread;

    /**
     * Resolved once by reflection; null when the Editor class has no apply method, in which case
     * applyEditor commits synchronously.
     */
    private static final Method applyMethod = findApplyMethod();

    private PrefsHelper(Context context) {
        this.pending = new ConcurrentLinkedQueue<Pair<String, Object>>();
        this.memory = new HashMap<String, Object>();
        synchronized (this) {
            if (this.prefs == null) {
                this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
        }
    }

    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Prefers the asynchronous apply; if it is missing or the reflective call throws, the editor
     * is committed synchronously so the changes are still written.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        editor.commit();
    }

    private static Method findApplyMethod() {
        Method apply = null;
        try {
            apply = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
        }
        return apply;
    }

    private void startSaveThread() {
        // A new thread starts only when none is alive; a thread still sleeping will drain the
        // newly queued item together with the rest.
        if (syncThread == null || !syncThread.isAlive()) {
            syncThread = new Thread() {
                public void run() {
                    try {
                        // The three-second wait lets several updates arriving close together be
                        // written through one editor.
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    flushPending();
                }
            };
            syncThread.setPriority(Thread.MAX_PRIORITY);
            syncThread.start();
        }
    }

    private void flushPending() {
        SharedPreferences.Editor editor = this.prefs.edit();
        // Draining under the queue lock keeps update from adding items in the middle of a drain.
        synchronized (pending) {
            while (!pending.isEmpty()) {
                Pair<String, Object> item = pending.remove();
                String key = item.first;
                Object value = item.second;
                // Only String, Integer, Long, Float and Boolean values are written; any other
                // type, including null, is removed from the queue without being saved. Objects
                // arrive here already turned into Base64 strings by putObject.
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            }
        }
        // Applied once after the loop, so the whole batch becomes one write.
        applyEditor(editor);
    }

    /**
     * Returns the cached object if present, including a null cached by putObject(key, null);
     * otherwise decodes the stored Base64 text and deserializes it. Failures while reading the
     * object stream are printed and yield null without caching, so the next call reads the
     * preferences again.
     */
    public Object getObject(String key) {
        Object value = null;
        if (memory.containsKey(key)) {
            value = memory.get(key);
        } else {
            byte[] base64 = Base64.decode(prefs.getString(key, "").getBytes(), 0);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(base64);
            try {
                ObjectInputStream objStream = new ObjectInputStream(byteStream);
                value = objStream.readObject();
                memory.put(key, value);
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public String getString(String key, String defValue) {
        Object v = memory.get(key);
        // A cached value that is not a String is ignored and the stored preference, or defValue,
        // is returned.
        return (v != null && v instanceof String) ? v.toString() : prefs.getString(key, defValue);
    }

    /**
     * Starts a fresh flush thread on every call with no delay, replacing the reference to any
     * earlier thread; each thread drains whatever is queued when it runs, so one may find the
     * queue already empty and apply an empty editor.
     */
    public void scheduleSave() {
        syncThread = new Thread() {
            public void run() {
                flushPending();
            }
        };
        syncThread.setPriority(Thread.MAX_PRIORITY);
        syncThread.start();
    }

    public void putInt(String key, int value) {
        memory.put(key, value);
        pending.add(new Pair<String, Object>(key, value));
        scheduleSave();
    }

    public void putLong(String key, long value) {
        memory.put(key, value);
        pending.add(new Pair<String, Object>(key, value));
        scheduleSave();
    }

    public void putBoolean(String key, boolean value) {
        memory.put(key, value);
        pending.add(new Pair<String, Object>(key, value));
        scheduleSave();
    }

    /**
     * Memory keeps the live object while the queue gets its Base64 text; a null object caches null
     * and queues an empty string. Returns false, with nothing stored, only when serialization
     * throws, for example on a non-Serializable object.
     */
    public boolean putObject(String key, Object object) {
        String base64 = "";
        if (object != null) {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try {
                new ObjectOutputStream(byteStream).writeObject(object);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            base64 = new String(Base64.encode(byteStream.toByteArray(), 0));
        }
        memory.put(key, object);
        pending.add(new Pair<String, Object>(key, base64));
        scheduleSave();

        return true;
    }

    public int getInt(String key, int defValue) {
        Object v = memory.get(key);
        return (v != null && v instanceof Integer) ? ((Integer) v).intValue() : prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        Object v = memory.get(key);
        return (v != null && v instanceof Long) ? ((Long) v).longValue() : prefs.getLong(key, defValue);
    }

    /**
     * Deletes the key from memory and from the preferences right away, bypassing the queue.
     */
    public void remove(String key) {
        memory.remove(key);
        prefs.edit().remove(key).apply();
    }

    public void putString(String key, String value) {
        memory.put(key, value);
        pending.add(new Pair<String, Object>(key, value));
        scheduleSave();
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object v = memory.get(key);
        return (v != null && v instanceof Boolean) ? ((Boolean) v).booleanValue() : prefs.getBoolean(key, defValue);
    }

    @Override
    public void update(Observable arg0, Object object) {
        // Only Pair payloads are queued and other notifications are ignored; the unchecked cast
        // does not verify that the key is a String.
        if (object instanceof Pair<?, ?>) {
            synchronized (pending) {
                if (object != null) {
                    @SuppressWarnings("unchecked")
                    Pair<String, Object> item = (Pair<String, Object>) object;
                    pending.add(item);
                }
            }
            startSaveThread();
        }
    }

}
