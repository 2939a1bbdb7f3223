/*
 * Receives a DownloadInfo plus a ConfirmCallback for confirming that download.
 */
package app.download4;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface DownloadConfirmListener {


    void confirmDownload(DownloadInfo info, ConfirmCallback callback);
}
