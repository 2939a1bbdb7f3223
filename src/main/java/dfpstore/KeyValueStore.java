package dfpstore;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.FileUtils;

/**
 * The fingerprint's key-value store: a map kept in memory and in a JSON file of the app's files
 * folder. Stores that other builds left on external storage are read by their (encoded) file name,
 * as it is given.
 */
public class KeyValueStore {
    public static final String FILE_NAME = "dfp_store.json";

    public static KeyValueStore instance;

    public final File file;
    public final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    public KeyValueStore(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        cache.putAll(parseMap(FileUtils.readString(file.getAbsolutePath())));
    }

    public static synchronized KeyValueStore getInstance(Context context) {
        if (instance == null) {
            instance = new KeyValueStore(context);
        }
        return instance;
    }

    /** The store's file name and its map. */
    public Pair<String, ConcurrentHashMap<String, String>> getCache() {
        return new Pair<>(file.getName(), cache);
    }

    /** The text of the external store file of that name, or "" when there is none. */
    public String readEncoded(String name) {
        File external = new File(Environment.getExternalStorageDirectory(), name);
        String text = FileUtils.exists(external.getAbsolutePath()) ? FileUtils.readString(external.getAbsolutePath()) : null;
        return text == null ? "" : text;
    }

    /** A store's text (a JSON object) as a map; empty when there is none or it doesn't parse. */
    public LinkedHashMap<String, String> parseMap(String text) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            map.clear();
        }
        return map;
    }

    public synchronized void put(String key, String value) {
        cache.put(key, value);
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : cache.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            return;
        }
        FileUtils.writeBytes(json.toString().getBytes(StandardCharsets.UTF_8), file.getAbsolutePath());
    }
}
