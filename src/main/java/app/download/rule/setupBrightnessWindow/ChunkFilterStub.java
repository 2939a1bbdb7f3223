package app.download.rule.setupBrightnessWindow;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * The ad chain's filter of downloads: a notification click on a finished one, a pending one, and
 * whether a deletion is intercepted.
 */
public interface ChunkFilterStub {
    boolean onDownloadFinished(DownloadInfo info);

    boolean onDownloadPending(DownloadInfo info);

    boolean onInterceptDownload(DownloadInfo info);
}
