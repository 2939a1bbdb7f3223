package app.wifi.http.context;

import app.wifi.http.HttpConnection;

/**
 * What one request on a connection of the WiFi-transfer server carries along.
 */
public class RequestContext {
    public final HttpConnection connection;

    public RequestContext(HttpConnection connection) {
        this.connection = connection;
    }
}
