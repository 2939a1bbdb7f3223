/*
 * Logs a JSON event or an error under a level and a tag.
 */
package showFloatMessage;

import org.json.JSONObject;

public interface EventLogger {
    void logEvent(int level, String tag, JSONObject json);

    void logError(int level, String tag, JSONObject json);
}
