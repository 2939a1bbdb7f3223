package app.download.epub;

/**
 * Fetches one page of a chapter pack's download list; the listener gets the answer's text.
 */
public class ChapPackInfoRequest extends HttpRequestTask {
    public final String url;

    public ChapPackInfoRequest(String url) {
        this.url = url;
    }

    @Override
    public void onStart() {
        getString(url);
    }

    @Override
    public void onAnswer(Object data) {
        onComplete(data);
    }
}
