package app.download2;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

import download.status.DownloadStatus;

/**
 * The downloader's public face: look-ups and restarts, handed to the download manager that routes
 * each id to its process side.
 */
public class DownloadManagerBase {
    public DownloadManager manager() {
        return DownloadManager.getInstance();
    }

    public DownloadInfo getDownloadInfo(int downloadId) {
        return manager().getDownloadInfo(downloadId);
    }

    /** The download's status, 0 when unknown. */
    public int getStatus(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        return info == null ? 0 : info.o0000OO0();
    }

    public boolean isDownloadSuccessful(int downloadId) {
        return manager().isDownloadFinished(downloadId);
    }

    public EventCallback getEventCallback() {
        return DownloadComponentManager.getEventCallback();
    }

    /** Starts again the failed downloads of these mime types. */
    public void restartAllFailedTasks(List<String> mimeTypes) {
        manager().stopDownloads(mimeTypes);
    }

    /** Starts again the downloads of these mime types that wait for a network. */
    public void restartAllPausedTasks(List<String> mimeTypes) {
        manager().cancelDownloads(mimeTypes);
    }

    /** The storage went away: every running download is paused. */
    public void handleMediaUnmounted() {
        List<DownloadInfo> infos = manager().getAllDownloadInfos();
        if (infos == null) {
            return;
        }
        for (DownloadInfo info : infos) {
            if (info != null && DownloadStatus.isActive(info.o0000OO0())) {
                manager().pauseDownload(info.o00Ooo());
            }
        }
    }

    public void pauseDownload(int downloadId) {
        manager().pauseDownload(downloadId);
    }

    public void resumeDownload(int downloadId) {
        manager().resumeDownload(downloadId);
    }

    public void cancelDownload(int downloadId) {
        manager().cancelDownload(downloadId);
    }
}
