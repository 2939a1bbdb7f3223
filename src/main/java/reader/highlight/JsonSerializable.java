/*
 * Lets a type present itself as an org.json JSONObject, possibly throwing JSONException.
 */
package reader.highlight;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json转换接口
 */
public interface JsonSerializable {
    JSONObject getJSONObject() throws JSONException;
}
