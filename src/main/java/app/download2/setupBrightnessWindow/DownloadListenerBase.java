/*
 * Adapts DownloadConfigListener to the button's hook names: each engine callback forwards its
 * info, and the error where there is one, to a do-nothing hook that subclasses override
 * selectively.
 */
package app.download2.setupBrightnessWindow;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import setupBrightnessWindow.DownloadConfigListener;

/**
 * A download listener under the ad button's names: start, running (progress and retries), pause,
 * success, error, cancel and wait; each does nothing unless overridden.
 */
public abstract class DownloadListenerBase implements DownloadConfigListener {
    public void onStarted(DownloadInfo info) {
    }

    public void onDownloading(DownloadInfo info) {
    }

    public void onPaused(DownloadInfo info) {
    }

    public void onSuccess(DownloadInfo info) {
    }

    public void onError(DownloadInfo info, BaseException baseException) {
    }

    public void onCanceled(DownloadInfo info) {
    }

    public void onWaiting(DownloadInfo info) {
    }

    /** An install event of the download. */
    public void onEvent(DownloadInfo info) {
    }

    /**
     * Prepare has no hook of its own, so a subclass must override onPrepare directly to see it.
     */
    @Override
    public void onPrepare(DownloadInfo info) {
    }

    @Override
    public void onStart(DownloadInfo info) {
        onStarted(info);
    }

    @Override
    public void onFirstStart(DownloadInfo info) {
        // Both onStart and onFirstStart land in onStarted, so that hook cannot tell a first start
        // from a later one.
        onStarted(info);
    }

    @Override
    public void onProgress(DownloadInfo info) {
        onDownloading(info);
    }

    @Override
    public void onPause(DownloadInfo info) {
        onPaused(info);
    }

    @Override
    public void onFailure(DownloadInfo info, BaseException error) {
        onError(info, error);
    }

    @Override
    public void onRetry(DownloadInfo info, BaseException error) {
        // A retry counts as running work: like progress, it goes to onDownloading, and its error
        // is dropped rather than reaching onError.
        onDownloading(info);
    }

    @Override
    public void onCancel(DownloadInfo info) {
        onCanceled(info);
    }

    @Override
    public void onWait(DownloadInfo info) {
        onWaiting(info);
    }
}
