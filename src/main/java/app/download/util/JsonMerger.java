package app.download.util;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Merges two event jsons into a new one.
 */
public class JsonMerger {

    /**
     * Returns a json holding the keys of both; where a key is in both, the second's value wins.
     * A null argument counts as empty.
     */
    public static JSONObject merge(JSONObject first, JSONObject second) {
        JSONObject result = new JSONObject();
        try {
            copy(first, result);
            copy(second, result);
        } catch (Exception ignored) {
        }
        return result;
    }

    private static void copy(JSONObject from, JSONObject to) throws Exception {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
