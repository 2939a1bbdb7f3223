/*
 * Download event callback that also extends DownloadCancelCallback. It receives prompts, the
 * start, status changes and progress, and it reports cancellation. It answers permission results
 * with a boolean.
 */
package app.download4;

import android.content.Context;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * 根据需要重载
 */

public interface DownloadCallback extends DownloadCancelCallback {

    void showPrompt(Context context, String msg);

    void onDownloadStart(DownloadInfo downloadInfo);

    void onStatusChanged(int rate, int action, String fileName, int status, long downloadId);

    void onProgress(int rate, int action, String fileName, String savePath, String url);

    boolean isCancelled();

    boolean onPermissionResult(int id, boolean isGrant);
}
