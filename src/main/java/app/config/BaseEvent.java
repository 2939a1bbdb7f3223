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

    public abstract BaseEvent readFromCursor(Cursor cursor);

    public abstract void fillContentValues(ContentValues values);

    public abstract void fillJson(JSONObject object) throws JSONException;

    public abstract String[] getColumns();

    public abstract BaseEvent parseJson(JSONObject object);

    public abstract JSONObject toJson() throws JSONException;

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
