package app.ad;

/**
 * The status callback the ad module hands to handler.DownloadManager.startDownload; the controller
 * keeps it among its DownloadCallbacks.
 */
public interface DownloadStatusCallback extends DownloadCallback {
}
