package app.download.epub;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.io.ByteArrayInputStream;

import app.task.ChapTask;
import app.task.DownloadListener;
import http.HttpEvent;
import http.HttpEventListener;

/**
 * Fetches one chapter of a serialized EPUB from its address, then the chapter's key, unless its
 * pack fetches the keys in groups (skipDrm).
 */
public class ChapterDownloadRequest extends DownloadTask {
    public final DownloadInfo info;
    public final HttpChannel channel = new HttpChannel();
    public AppContextHolderRequest keyRequest;

    public ChapterDownloadRequest(DownloadInfo info) {
        this.info = info;
    }

    @Override
    public void onStart() {
        final String path = PATH.getSerializedEpubChapPathName(info.bookId, info.chapterId);
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_BYTES) {
                    if (FILE.copy(new ByteArrayInputStream((byte[]) data), path + ".tmp") < 0 || !FILE.rename(path + ".tmp", path)) {
                        onError("can't write " + path);
                    } else if (info.skipDrm) {
                        onComplete(path);
                    } else {
                        fetchKey(path);
                    }
                } else if (eventType == HttpChannel.EVENT_ERROR) {
                    onError(data);
                }
            }
        });
        channel.getBytes(info.downloadUrl);
    }

    private void fetchKey(final String path) {
        keyRequest = new AppContextHolderRequest(info.bookId, String.valueOf(info.chapterId));
        keyRequest.setListener(new DownloadListener() {
            @Override
            public void onResult(ChapTask task, boolean success, Object data) {
                if (success) {
                    onComplete(path);
                } else {
                    onError(data);
                }
            }
        });
        keyRequest.start();
    }

    @Override
    public void onDestroy() {
        channel.cancel();
        if (keyRequest != null) {
            keyRequest.cancel();
        }
    }

    @Override
    public int getBookId() {
        return info.bookId;
    }
}
