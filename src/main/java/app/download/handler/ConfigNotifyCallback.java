/*
 * Forwards each downloader failure to DownloadTaskCache, which passes it to its listeners.
 */
package app.download.handler;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download4.DownloadErrorListener;

/**
 * The app downloader's failures, handed to the listeners of DownloadTaskCache.
 */
public class ConfigNotifyCallback implements DownloadErrorListener {
    @Override
    public void onDownloadError(DownloadInfo downloadInfo, BaseException baseException, int intAction) {
        // The action code goes on as its decimal text, so 3 becomes "3".
        DownloadTaskCache.getInstance().notifyFailed(downloadInfo, baseException, String.valueOf(intAction));
    }
}
