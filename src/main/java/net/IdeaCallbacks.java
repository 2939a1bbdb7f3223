package net;

import java.util.Map;

/**
 * A server's raw answer to a queued request: its status, body and headers (one value a name).
 */
public class IdeaCallbacks {
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public IdeaCallbacks(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
