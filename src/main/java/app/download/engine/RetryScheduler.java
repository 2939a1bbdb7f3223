package app.download.engine;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Where the app downloader hands a failed download's later retry: the callback that the app
 * downloader sets at its start (a JobScheduler job).
 */
public class RetryScheduler {
    public static volatile RetryCallback retryCallback;

    public interface RetryCallback {
        void onRetry(DownloadInfo info, long delay, boolean shouldRetry, int maxRetries);
    }

    public static void setRetryCallback(RetryCallback callback) {
        retryCallback = callback;
    }
}
