package setupBrightnessWindow;

import org.json.JSONObject;

/**
 * Receives a download's monitor events as JSON.
 */
public interface JsonSink {
    void setJson(JSONObject json);

    String getJson();
}
