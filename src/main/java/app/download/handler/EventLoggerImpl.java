/*
 * Passes the downloader's monitor events to the chain's log: events at info level, errors at error
 * level, each as the tag, a space and the JSON text.
 */
package app.download.handler;

import org.json.JSONObject;

import showFloatMessage.EventLogger;

/**
 * The downloader's monitor events, into the chain's log.
 */
public class EventLoggerImpl implements EventLogger {
    @Override
    public void logEvent(int level, String tag, JSONObject json) {
        DownloadLogger.getInstance().logInfo(tag + " " + json);
    }

    @Override
    public void logError(int level, String tag, JSONObject json) {
        DownloadLogger.getInstance().logError(tag + " " + json);
    }
}
