package app.download.handler;

import android.util.Log;

/**
 * Debug lines of the ad download chain.
 */
public class DebugLogger {
    public static void log(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }
}
