package network;

import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import common.StringUtil;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * Posts form parameters through an HttpChannel and hands the body text (5) or the failure (0) to
 * its listener, on the channel's worker thread.
 */
public class HttpPoster implements RequestSender {
    public final HttpListener listener;
    public final HttpChannel channel = new HttpChannel();

    public HttpPoster(HttpListener listener) {
        this.listener = listener;
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (HttpPoster.this.listener != null && (eventType == HttpChannel.EVENT_STRING || eventType == HttpChannel.EVENT_ERROR)) {
                    HttpPoster.this.listener.onHttpEvent(eventType, data);
                }
            }
        });
    }

    @Override
    public void post(String url, Map<String, String> params) {
        channel.postData(url, encode(params).getBytes(StandardCharsets.UTF_8));
    }

    /** The parameters as a form body: "k=v&k=v" with both sides URL-encoded. */
    public static String encode(Map<String, String> params) {
        Map<String, String> encoded = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encoded.put(StringUtil.encodeParam(entry.getKey()), StringUtil.encodeParam(entry.getValue()));
        }
        return Util.getUrledParamStr(encoded);
    }
}
