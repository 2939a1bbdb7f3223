/*
 * LogSwitch sets loggable. Both flags are volatile, so a change made on one thread takes effect
 * for logging on any other.
 */
package app.config;

import android.util.Log;

/** The tracker's log: log and info only while loggable, warnings and errors always. */
public class EventLogger {
    public static final String TAG = "tracker";
    public static volatile boolean loggable;
    public static volatile boolean debugEnabled;

    public static void log(String message, Throwable t) {
        if (loggable) {
            Log.d(TAG, message, t);
        }
    }

    public static void info(String message, Throwable t) {
        // debugEnabled lets these lines through without also turning on the debug-level lines,
        // which need loggable.
        if (loggable || debugEnabled) {
            Log.i(TAG, message, t);
        }
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(Throwable t) {
        Log.e(TAG, "", t);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
