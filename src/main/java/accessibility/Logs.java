/*
 * Thin wrappers over android.util.Log, so every engine line shares one tag and can be filtered
 * together.
 */
package accessibility;

import android.util.Log;

/**
 * Debug log lines of the rule engines, under one tag.
 */
public class Logs {
    private static final String TAG = "barrage";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
