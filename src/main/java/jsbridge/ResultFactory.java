package jsbridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answers a page gets: code 0 with the method's data, or code 1 with the error's message.
 */
public class ResultFactory {
    public static String success(String data) {
        try {
            return new JSONObject().put("code", 0).put("data", new JSONObject(data)).toString();
        } catch (JSONException e) {
            return error(e);
        }
    }

    public static String error(Throwable error) {
        try {
            return new JSONObject().put("code", 1).put("msg", String.valueOf(error == null ? null : error.getMessage())).toString();
        } catch (JSONException e) {
            return "{\"code\":1}";
        }
    }

    public static String empty() {
        return "{}";
    }
}
