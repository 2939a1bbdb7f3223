/*
 * Static switch for the bridge's diagnostics: when enabled, throwIfEnabled turns soft checks into
 * thrown exceptions and logException writes to Logcat under the tag JsBridge2.
 */
package jsbridge;

import android.util.Log;

public class JsBridgeLog {

    public static boolean enabled = false;

    /**
     * When disabled the exception is dropped and the caller carries on, which JsonParser and
     * StatefulMethod rely on.
     */
    public static void throwIfEnabled(RuntimeException exception) {
        if (enabled) {
            throw exception;
        }
    }

    public static void setEnabled(boolean enable) {
        JsBridgeLog.enabled = enable;
    }

    public static void logDebug(String message) {
        if (enabled) {
        }
    }

    public static void logInfo(String message) {
        if (enabled) {
        }
    }

    public static void logError(String message, Throwable exception) {
        if (enabled) {
            String stackTrace = "Stacktrace: " + Log.getStackTraceString(exception);
        }
    }

    public static void logException(String message, Throwable exception) {
        if (enabled) {
            Log.e("JsBridge2", message, exception);
            Log.e("JsBridge2", "Stacktrace: " + Log.getStackTraceString(exception));
        }
    }
}
