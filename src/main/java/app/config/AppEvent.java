package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/** An event with only the common fields: time, sequence number and session. */
public class AppEvent extends BaseEvent {
    @Override
    public String getEventName() {
        return "app";
    }

    @Override
    public BaseEvent readFromCursor(Cursor cursor) {
        localTimeMs = cursor.getLong(0);
        teaEventIndex = cursor.getLong(1);
        sessionId = cursor.getString(2);
        return this;
    }

    @Override
    public void fillContentValues(ContentValues values) {
        values.put("local_time_ms", localTimeMs);
        values.put("tea_event_index", teaEventIndex);
        values.put("session_id", sessionId);
    }

    @Override
    public void fillJson(JSONObject object) throws JSONException {
        object.put("local_time_ms", localTimeMs);
        object.put("tea_event_index", teaEventIndex);
        object.put("session_id", sessionId);
    }

    @Override
    public String[] getColumns() {
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar"};
    }

    @Override
    public BaseEvent parseJson(JSONObject object) {
        localTimeMs = object.optLong("local_time_ms", 0);
        teaEventIndex = object.optLong("tea_event_index", 0);
        sessionId = object.optString("session_id", null);
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        fillJson(object);
        object.put("datetime", datetime);
        return object;
    }
}
