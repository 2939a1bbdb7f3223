package app.download4;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Told when a download's button cancels it (DownloadCallback is one).
 */
public interface DownloadCancelCallback {
    void onCancel(DownloadInfo info);
}
