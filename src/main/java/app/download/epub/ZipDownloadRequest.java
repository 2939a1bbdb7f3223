package app.download.epub;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.io.ByteArrayInputStream;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * Fetches one file of a serialized EPUB (its header, public resources, chapter list or the zip of
 * all three) to its path. A request made for a zip checks that the body is one.
 */
public class ZipDownloadRequest extends DownloadTask {
    public final int bookId;
    public final String url;
    public final String path;
    public final boolean checkType;
    public final String type;
    public final HttpChannel channel = new HttpChannel();

    public ZipDownloadRequest(int bookId, String url, String path) {
        this(bookId, url, path, false, null);
    }

    public ZipDownloadRequest(int bookId, String url, String path, boolean checkType, String type) {
        this.bookId = bookId;
        this.url = url;
        this.path = path;
        this.checkType = checkType;
        this.type = type;
    }

    @Override
    public void onStart() {
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_BYTES) {
                    byte[] body = (byte[]) data;
                    if (checkType && "zip".equals(type) && (body.length < 2 || body[0] != 'P' || body[1] != 'K')) {
                        onError("not a zip: " + url);
                    } else if (FILE.copy(new ByteArrayInputStream(body), path + ".tmp") < 0 || !FILE.rename(path + ".tmp", path)) {
                        onError("can't write " + path);
                    } else {
                        onComplete(path);
                    }
                } else if (eventType == HttpChannel.EVENT_ERROR) {
                    onError(data);
                }
            }
        });
        channel.getBytes(url);
    }

    @Override
    public void onDestroy() {
        channel.cancel();
    }

    @Override
    public int getBookId() {
        return bookId;
    }
}
