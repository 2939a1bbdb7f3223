package http;

/**
 * Gets the outcome of an HttpPoster request: 0 for a failure, 5 with the answer's text.
 */
public interface HttpListener {
    void onHttpEvent(int event, Object data);
}
