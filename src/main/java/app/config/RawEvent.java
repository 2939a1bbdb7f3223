/*
 * Holds a named event with its value and count, stored in the event_v3 table. When it comes as
 * JSON from another process, the whole JSON is kept in raw and becomes the base of what is sent,
 * so keys this class does not know still go out.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event given by name, value and count, or as the JSON another process sent (kept whole and
 * sent as it came, with the session fields of this process).
 */
public class RawEvent extends BaseEvent {
    public String event;
    public String value;
    public int count;
    public int processId;
    public String raw;

    public RawEvent() {
    }

    public RawEvent(String event, String value, int count) {
        this.event = event;
        this.value = value;
        this.count = count;
    }

    public RawEvent(JSONObject raw) {
        // The text is kept before parseJson so the original keys survive; parseJson copies only
        // the known ones into fields.
        this.raw = raw.toString();
        parseJson(raw);
    }

    @Override
    public String getEventName() {
        return "event_v3";
    }

    @Override
    public BaseEvent readFromCursor(Cursor cursor) {
        super.readFromCursor(cursor);
        event = cursor.getString(3);
        value = cursor.getString(4);
        count = cursor.getInt(5);
        // Indexes 3 to 7 follow getColumns: event, value, count, process_id, raw.
        processId = cursor.getInt(6);
        raw = cursor.getString(7);
        return this;
    }

    @Override
    public void fillContentValues(ContentValues values) {
        super.fillContentValues(values);
        values.put("event", event);
        values.put("value", value);
        values.put("count", count);
        values.put("process_id", processId);
        values.put("raw", raw);
    }

    @Override
    public void fillJson(JSONObject object) throws JSONException {
        super.fillJson(object);
        object.put("event", event);
        object.put("value", value);
        object.put("count", count);
    }

    @Override
    public String[] getColumns() {
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar",
                "event", "varchar", "value", "varchar", "count", "integer", "process_id", "integer", "raw", "varchar"};
    }

    @Override
    public BaseEvent parseJson(JSONObject object) {
        // A missing time keeps the construction time rather than the 0 that BaseEvent.parseJson
        // gives. process_id is not read, so it stays 0.
        localTimeMs = object.optLong("local_time_ms", localTimeMs);
        teaEventIndex = object.optLong("tea_event_index", 0);
        sessionId = object.optString("session_id", null);
        event = object.optString("event", null);
        value = object.optString("value", null);
        count = object.optInt("count", 0);
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the stored JSON, then overwrites the common and event fields with this
        // object's values. For example, raw {"event":"click","extra":1} is sent with extra kept
        // and event, value, count, process_id and datetime set from the fields.
        JSONObject object = raw != null ? new JSONObject(raw) : new JSONObject();
        fillJson(object);
        object.put("process_id", processId);
        object.put("datetime", datetime);
        return object;
    }

    @Override
    public String describe() {
        return event + ", " + value;
    }
}
