package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event: the fields every event carries, and how an event is stored in its table
 * (named by getEventName, columns from getColumns) and sent as JSON.
 */
public abstract class BaseEvent {
    public long localTimeMs;
    public long teaEventIndex;
    public String sessionId;
    public String userUniqueId;
    public String abVersion;
    public String abSdkVersion;
    public String appId;
    public String datetime;

    public BaseEvent() {
        localTimeMs = System.currentTimeMillis();
        datetime = formatTime(localTimeMs);
    }

    public abstract String getEventName();

    /** The common fields, from the row's first three columns; an event reads its own after them. */
    public BaseEvent readFromCursor(Cursor cursor) {
        localTimeMs = cursor.getLong(0);
        teaEventIndex = cursor.getLong(1);
        sessionId = cursor.getString(2);
        return this;
    }

    public void fillContentValues(ContentValues values) {
        values.put("local_time_ms", localTimeMs);
        values.put("tea_event_index", teaEventIndex);
        values.put("session_id", sessionId);
    }

    public void fillJson(JSONObject object) throws JSONException {
        object.put("local_time_ms", localTimeMs);
        object.put("tea_event_index", teaEventIndex);
        object.put("session_id", sessionId);
    }

    public String[] getColumns() {
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar"};
    }

    public BaseEvent parseJson(JSONObject object) {
        localTimeMs = object.optLong("local_time_ms", 0);
        teaEventIndex = object.optLong("tea_event_index", 0);
        sessionId = object.optString("session_id", null);
        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        fillJson(object);
        object.put("datetime", datetime);
        return object;
    }

    public String describe() {
        return getEventName();
    }

    @Override
    public String toString() {
        return getEventName() + ", " + describe();
    }

    /** An event that another process handed over as its JSON. */
    public static BaseEvent parseRaw(String raw) {
        try {
            return new RawEvent(new JSONObject(raw));
        } catch (JSONException e) {
            EventLogger.error(e);
            return new RawEvent(raw, null, 0);
        }
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
