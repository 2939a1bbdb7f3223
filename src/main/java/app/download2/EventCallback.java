package app.download2;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Told of download events (event code and status) by the engine.
 */
public interface EventCallback {
    void notifyEvent(DownloadInfo info, int event, int status);
}
