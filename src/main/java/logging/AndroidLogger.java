/*
 * EventBus logger that sends messages to the Android log under one tag. java.util.logging levels
 * are mapped to Android priorities, and Level.OFF messages are dropped. A static check reports
 * whether android.util.Log can be loaded.
 */
package logging;

import android.util.Log;

import java.util.logging.Level;

import org.greenrobot.eventbus.Logger;

/**
 * Writes log messages to the Android log under a fixed tag.
 */
public class AndroidLogger implements Logger {
    /** Whether android.util.Log can be loaded. */
    private static final boolean HAS_ANDROID_LOG;

    static {
        boolean hasAndroidLog;
        try {
            // Loading the class by name detects the Android log class without a compile-time
            // failure when it is absent.
            Class.forName("android.util.Log");
            hasAndroidLog = true;
        } catch (ClassNotFoundException e) {
            hasAndroidLog = false;
        }
        HAS_ANDROID_LOG = hasAndroidLog;
    }

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    public static boolean isAndroidLogAvailable() {
        return HAS_ANDROID_LOG;
    }

    private int toAndroidPriority(Level level) {
        int levelValue = level.intValue();
        // Example: FINER (400) maps to VERBOSE, FINE (500) and CONFIG (700) to DEBUG, INFO (800)
        // to INFO, WARNING (900) to WARN, and SEVERE (1000) or higher to ERROR.
        if (levelValue < 800) {
            if (levelValue < 500) {
                return Log.VERBOSE;

            } else {
                return Log.DEBUG;
            }
        } else if (levelValue < 900) {
            return Log.INFO;
        } else if (levelValue < 1000) {
            return Log.WARN;
        } else {
            return Log.ERROR;
        }
    }

    @Override
    public void log(Level level, String msg) {
        // OFF is excluded explicitly, because its high value would otherwise map to ERROR.
        if (level != Level.OFF) {
            Log.println(toAndroidPriority(level), tag, msg);
        }
    }

    @Override
    public void log(Level level, String msg, Throwable th) {
        if (level != Level.OFF) {
            // The stack trace is appended after a newline, so message and trace go out as one log
            // entry.
            String logMessage = msg + "\n" + Log.getStackTraceString(th);
            Log.println(toAndroidPriority(level), tag, logMessage);
        }
    }
}
