package app.ad;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * A download callback that also gets the install events (status 11) of the download.
 */
public interface DownloadInstallListener extends DownloadCallback {
    void onDownloadEvent(DownloadInfo info);
}
