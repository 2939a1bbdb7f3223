/*
 * Stores a typed log entry whose payload is an arbitrary JSON object kept as text. It uses the
 * same database and storage-JSON round trip as the other events: the getColumns order drives the
 * readFromCursor indices, and fillContentValues and fillJson write the six keys that
 * readFromCursor and parseJson restore. For upload, toJson flattens the payload keys into the
 * top-level object next to the fixed fields.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMisc extends BaseEvent {
	@NonNull
	public String logType;
	@NonNull
	public String params;

	/**
	 * This is the only constructor, so an instance built for reading must still be given a type
	 * and payload, which readFromCursor or parseJson then replace.
	 */
	public EventMisc(@NonNull String logType, @NonNull JSONObject params) {
		this.logType = logType;
		this.params = params.toString();
	}

	@NonNull
	@Override
	public String getEventName() {
		return "event_misc";
	}

	@NonNull
	@Override
	public BaseEvent readFromCursor(@NonNull Cursor cursor) {
		// Indices follow getColumns, where params at index 4 comes before log_type at index 5.
		localTimeMs = cursor.getLong(0);
		teaEventIndex = cursor.getLong(1);
		sessionId = cursor.getString(2);
		userUniqueId = cursor.getString(3);
		params = cursor.getString(4);
		logType = cursor.getString(5);
		return this;
	}

	@Override
	public void fillContentValues(@NonNull ContentValues values) {
		values.put("local_time_ms", localTimeMs);
		values.put("tea_event_index", teaEventIndex);
		values.put("session_id", sessionId);
		values.put("user_unique_id", userUniqueId);
		values.put("params", params);
		values.put("log_type", logType);
	}

	@Override
	public void fillJson(@NonNull JSONObject object) throws JSONException {
		object.put("local_time_ms", localTimeMs);
		object.put("tea_event_index", teaEventIndex);
		object.put("session_id", sessionId);
		object.put("user_unique_id", userUniqueId);
		object.put("params", params);
		object.put("log_type", logType);
	}

	@Override
	public String[] getColumns() {
		return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar"
				, "user_unique_id", "varchar", "params", "varchar", "log_type", "varchar"};
	}

	@Override
	public BaseEvent parseJson(@NonNull JSONObject object) {
		localTimeMs = object.optLong("local_time_ms", 0);
		teaEventIndex = object.optLong("tea_event_index", 0);
		sessionId = object.optString("session_id", null);
		userUniqueId = object.optString("user_unique_id", null);
		params = object.optString("params", null);
		logType = object.optString("log_type", null);

		return this;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject metrics = new JSONObject();
		metrics.put("local_time_ms", localTimeMs);
		metrics.put("tea_event_index", teaEventIndex);
		metrics.put("session_id", sessionId);

		if (!TextUtils.isEmpty(userUniqueId)) {
			metrics.put("user_unique_id", userUniqueId);
		}

		metrics.put("log_type", logType);
		// Each payload key is copied over the fixed fields, with a warning when the key is already
		// present; for payload {"log_type":"a"} and logType "b", the warning is logged and the
		// output carries log_type "a".
		try {
			JSONObject paramJson = new JSONObject(params);
			Iterator<String> iterator = paramJson.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = paramJson.get(key);
				if (metrics.opt(key) != null) {
					EventLogger.warn("misc事件存在重复的key", null);
				}
				metrics.put(key, value);
			}
		} catch (Exception e) {
			// Any failure while parsing or copying the payload is only logged, and the object with
			// the fixed fields is still returned.
			EventLogger.error("解析 event misc 失败", e);
		}
		return metrics;
	}

	@Override
	public String describe() {
		return "param:" + params + " logType:" + logType;
	}
}
