package showFloatMessage;

import org.json.JSONObject;

/**
 * Receives the downloader's status events when no task-level monitor is set.
 */
public interface StatsReporter {
    void report(JSONObject event);
}
