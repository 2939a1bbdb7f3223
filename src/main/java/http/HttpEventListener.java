package http;

/**
 * Receives an HttpChannel's events: 0 failure (message), 5 body text, 6 body bytes, 7 file saved, 10
 * response headers (a map with lower-case names). Called on the channel's worker thread.
 */
public interface HttpEventListener {
    void onHttpEvent(HttpEvent event, int eventType, Object data);
}
