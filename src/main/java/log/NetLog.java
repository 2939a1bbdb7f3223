package log;

import android.util.Log;

/**
 * Log lines of the HTTP executors.
 */
public class NetLog {
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
