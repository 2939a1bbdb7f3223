package app.worker;

import app.network.download.Connection;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.h;
import com.ss.android.socialbase.downloader.exception.i;
import com.ss.android.socialbase.downloader.model.b;

/**
 * Callbacks for one download run: retry checks, waits and scheduling, plus one reporting method
 * for each outcome (interrupted, failed, canceled, success).
 */
public interface DownloadCallback {

    boolean shouldRetry(BaseException e);

    boolean isTimeout(long timeOutMills) throws BaseException;

    void waitForDelay(long retryDelayMillis) throws BaseException;

    h retryAfter(BaseException e,long currentOffset);
    void schedule(DownloadTask task);

    void onInterrupted(BaseException e,boolean isRetry);
    void onFailed(BaseException e);
    void onCanceled(BaseException e);
    void onSuccess(Connection downloadInfo);
    void startDownload(String savePath, Connection task, long currentOffset) throws BaseException, i;
    b getDownloadInfo(int downloadId);
    h handleFailure(b info,BaseException e,long currentOffset);
}
