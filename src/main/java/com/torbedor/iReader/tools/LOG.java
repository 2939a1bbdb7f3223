/*
 * Routes the app's logging to android.util.Log. The upper-case methods take an explicit tag, and
 * the lower-case ones use the shared iReader tag. Exceptions are logged as full stack-trace
 * strings.
 */
package com.torbedor.iReader.tools;

import android.os.SystemClock;
import android.util.Log;

/**
 * The app's log: thin wrappers over android.util.Log under the app's own tags.
 */
public class LOG {
    public static final String TAG = "iReader";

    public static void E(String tag, String msg) {
        // String.valueOf makes a null message log as the text "null".
        Log.e(tag, String.valueOf(msg));
    }

    public static void D(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void I(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    /**
     * Logs a start-up milestone with the milliseconds since boot.
     */
    public static void time(String msg) {
        // uptimeMillis leaves out deep sleep, so milestones from one run can be compared with each
        // other.
        Log.i("time", msg + " " + SystemClock.uptimeMillis());
    }

    public static void E(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
