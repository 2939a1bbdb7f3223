/*
 * Wraps a JsonConverter with two rules: incoming and outgoing JSON must look like an object, and
 * org.json values skip the converter. The shape check only throws when JsBridgeLog is enabled.
 */
package jsbridge;

import android.support.annotation.NonNull;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public JsonConverter converter;

    public JsonParser(JsonConverter converter) {
        this.converter = converter;
    }

    public static JsonParser create(JsonConverter converter) {
        return new JsonParser(converter);
    }

    public static void checkJsonObject(String rawString) {
        // A text-only test on the first and last characters: "[1,2]" and "{broken" fail, while
        // "{x}" passes without being parsed.
        if (!rawString.startsWith("{") || !rawString.endsWith("}")) {
            JsBridgeLog.throwIfEnabled(
                new IllegalArgumentException(
                    "Param is not allowed to be List or JSONArray, rawString:\n " + rawString
                )
            );
        }
    }

    @NonNull
    public <T> T fromJson(@NonNull String rawString, @NonNull Type clazz) throws JSONException {
        checkJsonObject(rawString);

        // JSONObject params are created directly instead of going through the converter.
        if (clazz.equals(JSONObject.class) ||
            (clazz instanceof Class && JSONObject.class.isAssignableFrom((Class) clazz))) {
            //noinspection unchecked
            return (T) new JSONObject(rawString);
        } else {
            return converter.fromJson(rawString, clazz);
        }
    }

    /**
     * Parse object to json string.
     * <p>
     * Returns "{}" if <code>obj</code> is null.
     */
    @NonNull
    public <T> String toJson(T obj) {
        if (obj == null) {
            // Null results become an empty object, so callers get object-shaped text.
            return "{}";
        } else {
            String result;

            // A JSONArray result is passed through and then fails checkJsonObject, since its text
            // starts with "[".
            if (obj instanceof JSONObject || obj instanceof JSONArray) {
                result = obj.toString();
            } else {
                result = converter.toJson(obj);
            }

            checkJsonObject(result);

            return result;
        }
    }

}
