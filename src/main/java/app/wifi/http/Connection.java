package app.wifi.http;

/**
 * A client's connection to the WiFi-transfer server.
 */
public interface Connection {
    boolean isClosed();
}
