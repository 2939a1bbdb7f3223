package app.download.epub;

import com.torbedor.net.HttpChannel;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * Fetches one page of a chapter pack's download list; the listener gets the answer's text.
 */
public class ChapPackInfoRequest extends DownloadTask {
    public final String url;
    public final HttpChannel channel = new HttpChannel();

    public ChapPackInfoRequest(String url) {
        this.url = url;
    }

    @Override
    public void onStart() {
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_STRING) {
                    onComplete(data);
                } else if (eventType == HttpChannel.EVENT_ERROR) {
                    onError(data);
                }
            }
        });
        channel.getUrlString(url);
    }

    @Override
    public void onDestroy() {
        channel.cancel();
    }
}
