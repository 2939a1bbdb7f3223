/*
 * Runs as an HttpRequestTask: onStart requests the chapter's bytes, and onAnswer saves them to the
 * chapter path. It then either completes with that path or starts a nested AppContextHolderRequest
 * whose result decides this task's outcome. onDestroy also cancels that nested request.
 */
package app.download.epub;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;

import app.task.ChapTask;
import app.task.DownloadListener;

/**
 * Fetches one chapter of a serialized EPUB from its address, then the chapter's key, unless its
 * pack fetches the keys in groups (skipDrm).
 */
public class ChapterDownloadRequest extends HttpRequestTask {
    public final DownloadInfo info;
    /**
     * Set only once the chapter is saved and its key is needed; otherwise it stays null.
     */
    public AppContextHolderRequest keyRequest;

    public ChapterDownloadRequest(DownloadInfo info) {
        this.info = info;
    }

    @Override
    public void onStart() {
        getBytes(info.downloadUrl);
    }

    @Override
    public void onAnswer(Object data) {
        String path = PATH.getSerializedEpubChapPathName(info.bookId, info.chapterId);
        // A failed write ends the task with an error, and no key is requested.
        if (!save((byte[]) data, path)) {
            onError("can't write " + path);
        } else if (info.skipDrm) {
            onComplete(path);
        } else {
            fetchKey(path);
        }
    }

    private void fetchKey(final String path) {
        // Asks for the key of just this chapter, so the id list holds one id.
        keyRequest = new AppContextHolderRequest(info.bookId, String.valueOf(info.chapterId));
        keyRequest.setListener(new DownloadListener() {
            @Override
            public void onResult(ChapTask task, boolean success, Object data) {
                // Success reports the chapter path, not the key answer; a key failure passes its
                // data on as this task's error.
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
        super.onDestroy();
        // Null when no key fetch was started, so only a running key fetch is cancelled.
        if (keyRequest != null) {
            keyRequest.cancel();
        }
    }

    @Override
    public int getBookId() {
        return info.bookId;
    }
}
