/*
 * Do-nothing DownloadCallback: every override here has an empty body, so an instance can be passed
 * wherever a callback is required, or subclassed to handle only chosen events.
 */
package app.callback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.download.event.DownloadRecord;

import app.ad.AdModel;
import app.ad.DownloadCallback;
import app.ad.DownloadListener;

/**
 * 空操作下载监听器 - 提供默认实现
 */
public class NoOpDownloadListener implements DownloadCallback {
    /**
     * Each hook ignores its arguments, so null models or records pass through without error.
     */
    @Override
    public void onStart() {
        // 空实现
    }

    @Override
    public void onComplete(@NonNull AdModel model, @Nullable DownloadListener listener) {
        // 空实现
    }

    @Override
    public void onTaskStart(DownloadRecord downloadRecord) {

    }

    @Override
    public void onTaskRetry(DownloadRecord downloadRecord, int retryCount) {

    }

    @Override
    public void onTaskStop(DownloadRecord downloadRecord) {

    }

    @Override
    public void onTaskProgress(DownloadRecord downloadRecord, int progress) {

    }

    @Override
    public void onTaskPause(DownloadRecord downloadRecord) {

    }
}
