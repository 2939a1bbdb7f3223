package app.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.download.event.DownloadRecord;

/**
 * Events of an ad's download task; NoOpDownloadListener implements each as nothing.
 */
public interface DownloadCallback {
    void onStart();

    void onComplete(@NonNull AdModel model, @Nullable DownloadListener listener);

    void onTaskStart(DownloadRecord downloadRecord);

    void onTaskRetry(DownloadRecord downloadRecord, int retryCount);

    void onTaskStop(DownloadRecord downloadRecord);

    void onTaskProgress(DownloadRecord downloadRecord, int progress);

    void onTaskPause(DownloadRecord downloadRecord);
}
