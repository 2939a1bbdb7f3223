package http;

/**
 * One exchange of an HttpChannel, handed to its listener with each event: the address asked for
 * and the server's status code once it has answered (0 before that). A request that runs itself
 * (http.download.HttpRequest) is one too: it reports to its own listener until stopped.
 */
public class HttpEvent {
    public final String url;
    public int responseCode;
    public HttpEventListener listener;
    public volatile boolean canceled;

    public HttpEvent(String url) {
        this.url = url;
    }

    public void setListener(HttpEventListener listener) {
        this.listener = listener;
    }

    /** Asks for the address and reports its answer's headers (10); a channel's exchange asks nothing itself. */
    public void connect(String url) {
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Ends the exchange: nothing more is reported. */
    public void stop() {
        canceled = true;
    }

    /** Whether a listener should take any content type. */
    public boolean skipContentTypeCheck() {
        return false;
    }
}
