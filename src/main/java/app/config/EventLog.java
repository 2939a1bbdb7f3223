/*
 * Represents a custom analytics event with a category, tag, label, two numeric values and a JSON
 * params string, and converts it between three forms: database rows via getColumns,
 * fillContentValues and readFromCursor, a storage JSON via fillJson and parseJson, and an upload
 * JSON via toJson. The row and storage forms use the same twelve keys, so reading back a stored
 * row or object restores every persisted field. toJson instead merges the params object into the
 * top level and leaves out empty optional fields. Fields are public and are set either by the
 * six-argument constructor or by the read methods, which return this for chaining.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLog extends BaseEvent {
	public String category;
	public String tag;
	public String label;
	public long value;
	public long extValue;
	/**
	 * Holds the params as JSON text; toJson parses it, so any non-empty value must be a valid JSON
	 * object or toJson throws JSONException.
	 */
	public String params;

	/**
	 * Leaves every field at its default so that readFromCursor or parseJson can fill the instance
	 * afterwards.
	 */
	public EventLog() {
	}

	public EventLog(String category, String tag, String label, long value, long extValue, String params) {
		this.category = category;
		this.tag = tag;
		this.label = label;
		this.value = value;
		this.extValue = extValue;
		this.params = params;
	}

	@NonNull
	@Override
	public String getEventName() {
		return "event";
	}

	public String getTag() {
		return tag;
	}

	public String getLabel() {
		return label;
	}

	@NonNull
	@Override
	public BaseEvent readFromCursor(@NonNull Cursor cursor) {
		// Reads by position, so the cursor's columns must follow getColumns order: the common
		// fields at 0 to 3, the event fields at 4 to 9 (params before label), and the two AB
		// fields at 10 and 11.
		localTimeMs = cursor.getLong(0);
		teaEventIndex = cursor.getLong(1);
		sessionId = cursor.getString(2);
		userUniqueId = cursor.getString(3);

		category = cursor.getString(4);
		tag = cursor.getString(5);
		value = cursor.getLong(6);
		extValue = cursor.getLong(7);
		params = cursor.getString(8);
		label = cursor.getString(9);

		abVersion = cursor.getString(10);
		abSdkVersion = cursor.getString(11);
		return this;
	}

	@Override
	public void fillContentValues(@NonNull ContentValues values) {
		values.put("local_time_ms", localTimeMs);
		values.put("tea_event_index", teaEventIndex);
		values.put("session_id", sessionId);
		values.put("user_unique_id", userUniqueId);

		values.put("category", category);
		values.put("tag", tag);
		values.put("value", value);
		values.put("ext_value", extValue);
		values.put("params", params);
		values.put("label", label);

		values.put("ab_version", abVersion);
		values.put("ab_sdk_version", abSdkVersion);
	}

	@Override
	public void fillJson(@NonNull JSONObject object) throws JSONException {
		object.put("local_time_ms", localTimeMs);
		object.put("tea_event_index", teaEventIndex);
		object.put("session_id", sessionId);
		object.put("user_unique_id", userUniqueId);

		object.put("category", category);
		object.put("tag", tag);
		object.put("value", value);
		object.put("ext_value", extValue);
		object.put("params", params);
		object.put("label", label);

		object.put("ab_version", abVersion);
		object.put("ab_sdk_version", abSdkVersion);
	}

	@Override
	public String[] getColumns() {
		// Lists each column name followed by its SQL type, twelve pairs in all; this order is the
		// index order readFromCursor relies on, so adding a column means updating both.
		return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar",
				"user_unique_id", "varchar", "category", "varchar", "tag", "varchar", "value", "integer",
				"ext_value", "integer", "params", "varchar", "label", "varchar",
				"ab_version", "varchar", "ab_sdk_version", "varchar"};
	}

	@Override
	public BaseEvent parseJson(@NonNull JSONObject object) {
		// Missing keys fall back to 0 for numbers and null for strings, so an object without
		// "value" resets value to 0 rather than keeping its earlier value.
		localTimeMs = object.optLong("local_time_ms", 0);
		teaEventIndex = object.optLong("tea_event_index", 0);
		sessionId = object.optString("session_id", null);
		userUniqueId = object.optString("user_unique_id", null);

		category = object.optString("category", null);
		tag = object.optString("tag", null);
		value = object.optLong("value", 0);
		extValue = object.optLong("ext_value", 0);
		params = object.optString("params", null);
		label = object.optString("label", null);

		abVersion = object.optString("ab_version", null);
		abSdkVersion = object.optString("ab_sdk_version", null);
		return this;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// Uses the parsed params object itself as the result, so its keys end up at the top level
		// and any fixed key written below overwrites a params key of the same name; for params
		// {"k":1,"tag":"x"} and tag "click", the result holds k 1 and tag "click". An empty or
		// null params gives a fresh object, and params itself is never written as a key.
		JSONObject paramOb = !TextUtils.isEmpty(params) ? new JSONObject(params) : null;
		JSONObject metrics = paramOb != null ? paramOb : new JSONObject();
		metrics.put("local_time_ms", localTimeMs);
		metrics.put("tea_event_index", teaEventIndex);
		// org.json removes a key when it is put with null, so a null session id, category, tag or
		// label is simply absent from the result.
		metrics.put("session_id", sessionId);

		// The user id and both AB fields are added only when non-empty, whereas fillJson always
		// writes them.
		if (!TextUtils.isEmpty(userUniqueId)) {
			metrics.put("user_unique_id", userUniqueId);
		}

		metrics.put("category", category);
		metrics.put("tag", tag);
		metrics.put("value", value);
		metrics.put("ext_value", extValue);
		metrics.put("label", label);

		metrics.put("datetime", datetime);
		if (!TextUtils.isEmpty(abVersion)) {
			metrics.put("ab_version", abVersion);
		}
		if (!TextUtils.isEmpty(abSdkVersion)) {
			metrics.put("ab_sdk_version", abSdkVersion);
		}
		return metrics;
	}

	@Override
	public String describe() {
		return tag + ", " + label;
	}
}
