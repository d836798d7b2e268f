// Stand-in for MMKV (com.tencent.mmkv): a key-value store kept in SharedPreferences instead of the native library.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MMKV {
    private static final String ID = "mmkv.default";
    private static Context context;
    private static MMKV defaultInstance;

    /** Keeps the application context; returns the directory the values live in. */
    public static String initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Gives the app's shared_prefs folder, since the values live there in this stub. MMKV's
        // own initialize gives its mmkv folder under the files directory.
        return context.getFilesDir().getParent() + "/shared_prefs";
    }

    public static synchronized MMKV defaultMMKV() {
        if (context == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV();
        }
        return defaultInstance;
    }

    // Resolved on every call, so a store made before a restart of the app reads the restarted app's file.
    private SharedPreferences prefs() {
        return context.getSharedPreferences(ID, Context.MODE_PRIVATE);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public float decodeFloat(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public String decodeString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Set<String> value = prefs().getStringSet(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    public boolean encode(String key, boolean value) {
        return prefs().edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return prefs().edit().putInt(key, value).commit();
    }

    public boolean encode(String key, long value) {
        return prefs().edit().putLong(key, value).commit();
    }

    public boolean encode(String key, float value) {
        return prefs().edit().putFloat(key, value).commit();
    }

    public boolean encode(String key, String value) {
        return prefs().edit().putString(key, value).commit();
    }

    public boolean encode(String key, Set<String> value) {
        return prefs().edit().putStringSet(key, value == null ? null : new HashSet<>(value)).commit();
    }

    public boolean contains(String key) {
        return prefs().contains(key);
    }

    public void remove(String key) {
        prefs().edit().remove(key).commit();
    }
}
