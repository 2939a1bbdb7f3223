/*
 * Sends an optional JSON body and parses the response into a JSONObject. The charset comes from
 * the response headers, with utf-8 as fallback, and cache headers are taken from the response.
 * Charset and JSON failures come back as error responses with separate codes instead of being
 * thrown.
 */
package app.file;

import toolbox.HttpHeaderParser;

import android.support.annotation.Nullable;

import com.bytedance.sdk.component.adnet.err.e;

import java.io.UnsupportedEncodingException;

import app.net.DownloadResponse;
import net.IdeaCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends BaseBodyRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, @Nullable JSONObject body, @Nullable DownloadResponse
            .Listener<JSONObject> listener) {
        // A null JSONObject becomes a null body, so nothing is posted.
        this(method, url, body == null ? null : body.toString(), listener);
    }

    public JsonObjectRequest(int method, String url, @Nullable String body, @Nullable DownloadResponse
            .Listener<JSONObject> listener) {
        super(method, url, body, listener);
    }

    @Override
    public DownloadResponse<JSONObject> a(IdeaCallbacks response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return DownloadResponse.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return DownloadResponse.error(new e(e,604));
        } catch (JSONException je) {
            return DownloadResponse.error(new e(je,605));
        }
    }
}
