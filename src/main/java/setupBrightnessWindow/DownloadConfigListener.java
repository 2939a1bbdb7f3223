/*
 * Callback contract for one download's lifecycle. Each status change calls a method with the
 * download's DownloadInfo, and failure, retry and error calls also carry the BaseException behind
 * them.
 */
package setupBrightnessWindow;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Listener of one download's statuses.
 */
public interface DownloadConfigListener {
    void onPrepare(DownloadInfo info);

    void onStart(DownloadInfo info);

    void onFirstStart(DownloadInfo info);

    void onProgress(DownloadInfo info);

    void onPause(DownloadInfo info);

    void onSuccess(DownloadInfo info);

    void onFailure(DownloadInfo info, BaseException error);

    void onRetry(DownloadInfo info, BaseException error);

    void onCancel(DownloadInfo info);

    void onError(DownloadInfo info, BaseException error);

    void onWait(DownloadInfo info);
}
