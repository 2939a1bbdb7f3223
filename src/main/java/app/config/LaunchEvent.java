/*
 * Records an app launch with version and AB fields, persisted through the shared row and
 * storage-JSON methods and turned into an upload object by toJson. The row path carries seven
 * columns, including the version name and code, while fillJson and parseJson carry only the five
 * common and AB fields. None of these methods stores background or stateFlag; background affects
 * only toJson.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchEvent extends BaseEvent {
	public boolean background;
	/**
	 * Declared volatile so that a write on one thread is seen by reads on another thread without
	 * locking.
	 */
	public volatile boolean stateFlag;

	public int verCode;
	public String verName;


	@NonNull
	@Override
	public String getEventName() {
		return "launch";
	}

	@NonNull
	@Override
	public BaseEvent readFromCursor(@NonNull Cursor cursor) {
		// Indices follow getColumns: the version name is at index 3 and the code at index 4,
		// followed by the AB fields.
		localTimeMs = cursor.getLong(0);
		teaEventIndex = cursor.getLong(1);
		sessionId = cursor.getString(2);

		verName = cursor.getString(3);
		verCode = cursor.getInt(4);
		abVersion = cursor.getString(5);
		abSdkVersion = cursor.getString(6);
		return this;
	}

	@Override
	public void fillContentValues(@NonNull ContentValues values) {
		values.put("local_time_ms", localTimeMs);
		values.put("tea_event_index", teaEventIndex);
		values.put("session_id", sessionId);

		values.put("ver_name", verName);
		values.put("ver_code", verCode);
		values.put("ab_version", abVersion);
		values.put("ab_sdk_version", abSdkVersion);
	}

	@Override
	public void fillJson(@NonNull JSONObject object) throws JSONException {
		object.put("local_time_ms", localTimeMs);
		object.put("tea_event_index", teaEventIndex);
		object.put("session_id", sessionId);

		object.put("ab_version", abVersion);
		object.put("ab_sdk_version", abSdkVersion);
	}

	@Override
	public String[] getColumns() {
		return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar",
				"ver_name", "varchar", "ver_code", "integer", "ab_version", "varchar", "ab_sdk_version", "varchar"};
	}

	@Override
	public BaseEvent parseJson(@NonNull JSONObject object) {
		localTimeMs = object.optLong("local_time_ms", 0);
		teaEventIndex = object.optLong("tea_event_index", 0);
		sessionId = object.optString("session_id", null);
		abVersion = object.optString("ab_version", null);
		abSdkVersion = object.optString("ab_sdk_version", null);
		return this;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject metrics = new JSONObject();
		metrics.put("local_time_ms", localTimeMs);
		metrics.put("tea_event_index", teaEventIndex);
		metrics.put("session_id", sessionId);

		// is_background is written only when true, so a foreground launch omits the key rather
		// than sending false.
		if (background) {
			metrics.put("is_background", background);
		}
		metrics.put("datetime", datetime);
		if (!TextUtils.isEmpty(abVersion)) {
			metrics.put("ab_version", abVersion);
		}
		if (!TextUtils.isEmpty(abSdkVersion)) {
			metrics.put("ab_sdk_version", abSdkVersion);
		}
		return metrics;
	}
}
