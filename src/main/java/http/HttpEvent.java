package http;

/**
 * One exchange of an HttpChannel, handed to its listener with each event: the address asked for
 * and the server's status code once it has answered (0 before that).
 */
public class HttpEvent {
    public final String url;
    public int responseCode;

    public HttpEvent(String url) {
        this.url = url;
    }
}
