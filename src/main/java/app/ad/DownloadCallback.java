package app.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.download.event.DownloadRecord;

/**
 * Events of an ad's download task; NoOpDownloadListener implements each as nothing. The button's
 * controller calls the status events below, which do nothing unless the ad module overrides them.
 */
public interface DownloadCallback {
    void onStart();

    void onComplete(@NonNull AdModel model, @Nullable DownloadListener listener);

    void onTaskStart(DownloadRecord downloadRecord);

    void onTaskRetry(DownloadRecord downloadRecord, int retryCount);

    void onTaskStop(DownloadRecord downloadRecord);

    void onTaskProgress(DownloadRecord downloadRecord, int progress);

    void onTaskPause(DownloadRecord downloadRecord);

    default void onStart(AdModel model, DownloadListener listener) {
    }

    default void onProgress(DownloadRecord record, int progress) {
    }

    default void onPaused(DownloadRecord record, int progress) {
    }

    default void onError(DownloadRecord record) {
    }

    default void onSuccess(DownloadRecord record) {
    }

    default void onInstalled(DownloadRecord record) {
    }

    default void onCanceled() {
    }

    default void onCancel() {
        onCanceled();
    }

    default void onItemClick(DownloadRecord record) {
    }
}
