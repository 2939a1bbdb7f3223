/*
 * Holds an HTTP status code, header list, content length and body stream in final fields; both
 * constructors end in the four-argument one, which assigns them directly.
 */
package app.net;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * HTTP响应
 */
public final class HttpResponse {
    public final int statusCode;
    public final List<HttpHeader> headers;
    public final int contentLength;
    public final InputStream stream;

    public HttpResponse(int statusCode, List<HttpHeader> headers) {
        // A response built from status and headers alone gets a content length of -1 and a null
        // stream, so callers must null-check getStream().
        this(statusCode, headers, -1, null);
    }

    public HttpResponse(int statusCode, List<HttpHeader> headers, int contentLength, InputStream stream) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.contentLength = contentLength;
        this.stream = stream;
    }

    public final InputStream getStream() {
        return stream;
    }

    public final int getContentLength() {
        return contentLength;
    }

    public final List<HttpHeader> getHeaders() {
        // Returns a read-only view over the same list, so later changes to that list still show
        // through; a null headers list makes this call throw NullPointerException.
        return Collections.unmodifiableList(headers);
    }

    public final int getStatusCode() {
        return statusCode;
    }
}
