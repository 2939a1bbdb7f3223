/*
 * Answers the downloader's callbacks: prompts appear as short toasts, start, status and progress
 * events are ignored, a permission answer is echoed back, and a cancel is reported to
 * DownloadTaskCache as a pause.
 */
package app.download.handler;

import android.content.Context;
import android.widget.Toast;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download4.DownloadCallback;

/**
 * The app downloader's callback: prompts as toasts; a cancel from the button pauses nothing more.
 */
public class ConfigSyncCallback implements DownloadCallback {
    private final Context context;

    public ConfigSyncCallback(Context context) {
        this.context = context;
    }

    @Override
    public void showPrompt(Context ctx, String msg) {
        // A null context from the caller falls back to the one given at construction.
        Toast.makeText(ctx == null ? context : ctx, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadStart(DownloadInfo downloadInfo) {
    }

    @Override
    public void onStatusChanged(int rate, int action, String fileName, int status, long downloadId) {
    }

    @Override
    public void onProgress(int rate, int action, String fileName, String savePath, String url) {
    }

    @Override
    public boolean isCancelled() {
        // Always answers false.
        return false;
    }

    @Override
    public boolean onPermissionResult(int id, boolean isGrant) {
        return isGrant;
    }

    @Override
    public void onCancel(DownloadInfo info) {
        // The cancel reaches the cache's listeners as a pause.
        DownloadTaskCache.getInstance().notifyPaused(info);
    }
}
