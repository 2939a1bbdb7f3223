/*
 * Does the tracker's HTTP work: appendQueryParams adds parameters to an address, and requestJson
 * posts a JSON body and reads a JSON answer. EventPacker.send joins the two, posting each pack to
 * the send address with commonParams added, and treats a null answer as a pack not taken.
 */
package app.config;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** The tracker's HTTP: a JSON POST whose answer is JSON, and query parameters. */
public class BookCoverHelper {
    /** Parameters added to every tracker address. */
    public static final Map<String, String> commonParams = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so the query reads
        // device_platform=android&os=android.
        commonParams.put("device_platform", "android");
        commonParams.put("os", "android");
    }

    public static String appendQueryParams(String url, Map<String, String> params) {
        // Keeps any query the address already has and appends each pair after it, encoded by
        // Uri.Builder.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /** Posts the JSON; returns the answer's JSON, or null when the request or the answer fails. */
    public static JSONObject requestJson(String url, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait at most 10 seconds, so a stalled server fails the
            // request instead of holding the tracker's network thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 counts as failure, and the body is not read.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // An empty or non-object body throws JSONException, which is caught below, so it also
            // yields null.
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            EventLogger.error(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
