package app.download.epub;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.io.ByteArrayInputStream;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * A job of one request on its channel: the answer (text or bytes, as asked) goes to onAnswer, an
 * error fails the job, and cancelling the job cancels the request.
 */
public abstract class HttpRequestTask extends DownloadTask {
    public final HttpChannel channel = new HttpChannel();

    /** The answer of the request: its text (getString) or body (getBytes). */
    public abstract void onAnswer(Object data);

    public void getString(String url) {
        listen(HttpChannel.EVENT_STRING);
        channel.getUrlString(url);
    }

    public void getBytes(String url) {
        listen(HttpChannel.EVENT_BYTES);
        channel.getBytes(url);
    }

    private void listen(final int answerType) {
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == answerType) {
                    onAnswer(data);
                } else if (eventType == HttpChannel.EVENT_ERROR) {
                    onError(data);
                }
            }
        });
    }

    /** Writes the body to path (through path.tmp); false when it can't. */
    public static boolean save(byte[] body, String path) {
        return FILE.copy(new ByteArrayInputStream(body), path + ".tmp") >= 0 && FILE.rename(path + ".tmp", path);
    }

    @Override
    public void onDestroy() {
        channel.cancel();
    }
}
