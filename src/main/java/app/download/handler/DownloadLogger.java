/*
 * Writes the chain's messages to the Android log under one tag, with a method for each level from
 * debug to error.
 */
package app.download.handler;

import android.util.Log;

/**
 * The ad download chain's log.
 */
public class DownloadLogger {
    private static final DownloadLogger INSTANCE = new DownloadLogger();
    private static final String TAG = "AdDownload";

    public static DownloadLogger getInstance() {
        return INSTANCE;
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public void logWarning(String message) {
        Log.w(TAG, message);
    }

    public void logInfo(String message) {
        Log.i(TAG, message);
    }

    public void logMessage(String message) {
        Log.d(TAG, message);
    }

    /**
     * Fatal issues go out as errors, the rest as warnings.
     */
    public void logIssue(boolean fatal, String message) {
        if (fatal) {
            logError(message);
        } else {
            logWarning(message);
        }
    }
}
