/*
 * Log helpers under the Downloader tag, at error and warning level, each either formatted with
 * String.format or logged as a message with a throwable.
 */
package app.net;

import android.util.Log;

/**
 * Log lines of the request queue and its requests.
 */
public class ErrorLogger {
    public static final String TAG = "Downloader";

    public static void logError(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public static void logError(Throwable tr, String message) {
        Log.e(TAG, message, tr);
    }

    public static void logWarning(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void log(Throwable tr, String message) {
        Log.w(TAG, message, tr);
    }
}
