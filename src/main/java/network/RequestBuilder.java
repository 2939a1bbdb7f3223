/*
 * Builds a GET or a form POST to an endpoint that answers {code, msg, body} and signs the address
 * with URL.appendURLParam. The ResultListener gets the body on code 0, or the code and msg
 * otherwise. For cacheable GETs, a process-wide map keyed by the full signed address keeps the
 * last code-0 answer. A later identical request is answered from that map with no network call. A
 * Callback2 binder, once released, silences every later delivery.
 */
package network;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * A request to a JSON endpoint that answers {code, msg, body}: a GET with the parameters in the
 * query, or a form POST; both signed with the common parameters. Cacheable GETs answer from the
 * last successful body fetched for the same address.
 */
public class RequestBuilder {
    /**
     * Static and concurrent because every instance and thread shares it; nothing here removes
     * entries. The key includes whatever appendURLParam adds, so a change in those values gives a
     * new key.
     */
    public static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public final String url;
    public final Map<String, String> params;
    public final boolean post;
    public final boolean cacheEnabled;

    public RequestBuilder(Builder builder) {
        this.url = builder.url;
        this.params = builder.params;
        this.post = builder.post;
        this.cacheEnabled = builder.cacheEnabled;
    }

    /** A parameter map in name order. */
    public static Map<String, String> newParams() {
        // A TreeMap iterates in name order, so maps filled with the same parameters in any order
        // iterate alike.
        return new TreeMap<>();
    }

    /**
     * Sends the request; the listener hears nothing once the binder is released.
     */
    public void execute(final Callback2 binder, final ResultListener listener) {
        // Encoded once and used as the query of a GET or the body of a POST.
        String query = HttpPoster.encode(params);
        // For example, url "a/b?x=1" with {k=v} becomes "a/b?x=1&k=v" before signing. A POST or
        // empty parameters keep the url as it is.
        final String address = URL.appendURLParam(post || query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
        final boolean cacheable = !post && cacheEnabled;
        // On a hit, deliver runs at once inside execute, before it returns.
        if (cacheable && CACHE.containsKey(address)) {
            deliver(CACHE.get(address), binder, listener);
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_STRING) {
                    // Only code-0 answers are cached, so a failed answer is fetched again next
                    // time rather than replayed.
                    if (cacheable && isOk((String) data)) {
                        CACHE.put(address, (String) data);
                    }
                    deliver((String) data, binder, listener);
                } else if (eventType == HttpChannel.EVENT_ERROR && listener != null && (binder == null || !binder.isReleased())) {
                    listener.onFail(-1, String.valueOf(data));
                }
            }
        });
        if (post) {
            channel.postData(address, query.getBytes(StandardCharsets.UTF_8));
        } else {
            channel.getUrlString(address);
        }
    }

    private static void deliver(String text, Callback2 binder, ResultListener listener) {
        // The binder is checked at delivery time, so one released while the request was in flight
        // drops the answer. A cacheable answer is still stored before this check.
        if (listener == null || (binder != null && binder.isReleased())) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            int code = json.optInt("code", -1);
            if (code == 0) {
                // optJSONObject gives null when body is missing or is not an object, so onSuccess
                // can receive null.
                listener.onSuccess(json.optJSONObject("body"));
            } else {
                listener.onFail(code, json.optString("msg"));
            }
        } catch (JSONException e) {
            // Unreadable text becomes code -1 with the parser's message, the same code a network
            // failure gets.
            listener.onFail(-1, e.getMessage());
        }
    }

    private static boolean isOk(String text) {
        try {
            return new JSONObject(text).optInt("code", -1) == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    public static class Builder {
        public String url;
        public Map<String, String> params = new HashMap<>();
        public boolean post;
        /**
         * Caching is on by default, so a GET is cached unless setCacheEnabled(false) is called. A
         * POST never uses the cache.
         */
        public boolean cacheEnabled = true;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public RequestBuilder build() {
            return new RequestBuilder(this);
        }
    }
}
