package app.download2;

/**
 * The host's callback for the downloader's sync reports: a code and its extra text.
 */
public interface DownloadSyncCallback {
    void call(int code, String extra);
}
