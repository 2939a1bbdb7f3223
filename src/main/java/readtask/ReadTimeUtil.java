package readtask;

import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.tools.LOG;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.readtime.ReadTimeDbAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-time helpers: the encoded form of stored durations, feature flags, and the upload's body.
 */
public class ReadTimeUtil {
    /** Bits per feature column; an int flag holds 31 of them. */
    public static final int FEATURE_BITS = 31;

    /** Seconds as the database's bookpath column holds them: Base64 of the decimal number. */
    public static String encodeDuration(int seconds) {
        return Base64.encodeToString(String.valueOf(seconds).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The decimal seconds back from encodeDuration's form; "" for an empty value. */
    public static String decodeDuration(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8).trim();
    }

    /** The duration as h:mm:ss, the record's readable format. */
    public static String getFormat(int seconds) {
        return String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The feature column that holds this feature's flag. */
    public static String getFeatureKey(int feature) {
        return ReadTimeDbAdapter.featureColumns[feature / FEATURE_BITS];
    }

    /** The feature's flag bit within its column. */
    public static int getFeatureValue(int feature) {
        return 1 << (feature % FEATURE_BITS);
    }

    public static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (Throwable e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * The user's stored reading as the upload sends it: each date maps to {"d1": [{bid, format,
     * time, resType}]}, "history" holds the old totals, and "feature" the feature flags. Empty
     * when there is nothing to send.
     */
    public static String buildPostJson(String userName) {
        try {
            ReadTimeDbAdapter adapter = ReadTimeDbAdapter.getInstance();
            JSONObject post = new JSONObject();
            Map<String, List<ReadTask>> days = adapter.getTodayDurationMap(userName);
            for (String date : days.keySet()) {
                JSONArray array = adapter.getTodayDurationJson(userName, date);
                if (array.length() > 0) {
                    post.put(date, new JSONObject().put("d1", array));
                }
            }
            JSONArray history = adapter.getHistoryReadTimeJson(userName);
            if (history.length() > 0) {
                post.put("history", new JSONObject().put("d1", history));
            }
            long[] features = adapter.getFeatureTotals();
            JSONObject feature = new JSONObject();
            for (int i = 0; i < features.length; i++) {
                if (features[i] != 0) {
                    feature.put(ReadTimeDbAdapter.featureColumns[i], features[i]);
                }
            }
            if (feature.length() > 0) {
                post.put("feature", feature);
            }
            return post.length() == 0 ? "" : post.toString();
        } catch (Throwable e) {
            LOG.e(e);
            return "";
        }
    }

    public static Map<String, String> buildPostMap(String userName, String postJson) {
        Map<String, String> map = new HashMap<>();
        map.put("usr", userName);
        map.put("data", postJson);
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return map;
    }

    /** The server took the upload when its answer has code 0. */
    public static boolean isUploadSuccess(String response) {
        JSONObject json = TextUtils.isEmpty(response) ? null : parseJson(response);
        return json != null && json.optInt("code", -1) == 0;
    }
}
