/*
 * Static key-value persistence backed by the default MMKV instance. Each getter decodes a key and
 * returns the supplied default when the key is absent. Each putter encodes the value under its
 * key, and the typed overloads of encode pick the stored type.
 */
package accessibility;

import com.tencent.mmkv.MMKV;

import java.util.Set;

public class MmkvStore {
    /**
     * Fetched once when the class loads, so MMKV must already be initialized before any method
     * here is first called.
     */
    private static final MMKV store = MMKV.defaultMMKV();

    public static float getFloat(String key, float defValue) {
        return store.decodeFloat(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return store.decodeInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return store.decodeLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return store.decodeString(key, defValue);
    }

    public static Set<String> getStringSet(String key, Set<String> defValues) {
        return store.decodeStringSet(key, defValues);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return store.decodeBool(key, defValue);
    }

    public static void putFloat(String key, float value) {
        store.encode(key, value);
    }

    public static void putInt(String key, int value) {
        store.encode(key, value);
    }

    public static void putLong(String key, long value) {
        store.encode(key, value);
    }

    public static void putString(String key, String value) {
        store.encode(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        store.encode(key, value);
    }

    public static void putStringSet(String key, Set<String> value) {
        store.encode(key, value);
    }

    /**
     * The contains check makes removing an absent key a no-op.
     */
    public static void remove(String key) {
        if (store.contains(key)) {
            store.remove(key);
        }
    }
}
