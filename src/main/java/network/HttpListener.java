package network;

/**
 * Receives an HttpPoster's result: 5 with the body text, 0 with a failure message.
 */
public interface HttpListener {
    void onHttpEvent(int event, Object data);
}
