/*
 * Carries one page shown or left, stored in the page table after the three common columns and sent
 * as JSON. LifecycleCallbacks makes one with start true on resume, and one with start false and
 * the shown time on pause.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page event: a page (label) shown (start) or left (end, with the time it was shown). tag is the
 * page it was reached from; resume marks an end that the page's own return follows.
 */
public class DanmuNetworkCheck extends BaseEvent {
    public String tag;
    public String label;
    public long duration;
    public boolean start;
    /**
     * resume lives only in memory: no column or JSON key carries it.
     */
    public boolean resume;

    public DanmuNetworkCheck() {
    }

    public DanmuNetworkCheck(String label, boolean start, long duration) {
        this.label = label;
        this.start = start;
        this.duration = duration;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isResume() {
        return resume;
    }

    @Override
    public String getEventName() {
        return "page";
    }

    @Override
    public BaseEvent readFromCursor(Cursor cursor) {
        super.readFromCursor(cursor);
        // Reads by position, so indexes 3 to 6 must follow the order getColumns lists: page_key,
        // refer_page_key, duration, is_start.
        label = cursor.getString(3);
        tag = cursor.getString(4);
        duration = cursor.getLong(5);
        start = cursor.getInt(6) != 0;
        return this;
    }

    @Override
    public void fillContentValues(ContentValues values) {
        super.fillContentValues(values);
        values.put("page_key", label);
        values.put("refer_page_key", tag);
        values.put("duration", duration);
        // The column is an integer, so start is stored as 1 or 0 and read back as nonzero; the
        // JSON carries a real boolean.
        values.put("is_start", start ? 1 : 0);
    }

    @Override
    public void fillJson(JSONObject object) throws JSONException {
        super.fillJson(object);
        object.put("page_key", label);
        object.put("refer_page_key", tag);
        object.put("duration", duration);
        object.put("is_start", start);
    }

    @Override
    public String[] getColumns() {
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar",
                "page_key", "varchar", "refer_page_key", "varchar", "duration", "integer", "is_start", "integer"};
    }

    @Override
    public BaseEvent parseJson(JSONObject object) {
        super.parseJson(object);
        label = object.optString("page_key", null);
        tag = object.optString("refer_page_key", null);
        duration = object.optLong("duration", 0);
        start = object.optBoolean("is_start", false);
        return this;
    }

    @Override
    public String describe() {
        // For example, label "Main" gives "Main start" for a start, and "Main end 1500" for an end
        // after 1500 ms shown.
        return label + (start ? " start" : " end " + duration);
    }
}
