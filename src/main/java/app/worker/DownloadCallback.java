/*
 * Callback contract a DownloadChunkRunnable's owner implements: retry decisions and waits, timeout
 * checks, interruption, failure, cancellation, response-error and quit notifications, starting a
 * download from a Connection at an offset, and per-chunk lookup by index; several methods may
 * throw BaseException back into the running chunk.
 */
package app.worker;

import app.network.download.Connection;
import app.network.download.StreamConnection;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.h;
import com.ss.android.socialbase.downloader.exception.i;
import com.ss.android.socialbase.downloader.model.b;

public interface DownloadCallback {

    boolean shouldRetry(BaseException e);

    boolean isTimeout(long timeOutMills) throws BaseException;

    void waitForDelay(long retryDelayMillis) throws BaseException;

    h retryAfter(BaseException e,long currentOffset);
    void onChunkRunnableQuit(DownloadChunkRunnable runnable);

    void onInterrupted(BaseException e,boolean isRetry);
    void onFailed(BaseException e);
    void onCanceled(BaseException e);
    void onResponseError(StreamConnection connection);
    void startDownload(String savePath, Connection task, long currentOffset) throws BaseException, i;
    b getNextChunk(int chunkIndex);
    h handleFailure(b info,BaseException e,long currentOffset);
}
