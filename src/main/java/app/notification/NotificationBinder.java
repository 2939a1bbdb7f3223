/*
 * Mirrors a download's lifecycle into a system notification. Listener callbacks funnel into
 * update, which registers this binder's task with NotifyManager the first time a download id is
 * seen and then pushes sizes and status; the task's onStatusUpdate turns that status into a
 * notification. Cancel removes the task instead, and success also broadcasts the download id to
 * receivers in this app's package. First start, retry and wait leave the notification unchanged.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download2.DownloadComponentManager;
import app.download4.ResourceIds;
import com.vellelor.cata.akmh.R;
import download.notify.BaseNotifyTask;
import download.notify.NotifyManager;
import setupBrightnessWindow.DownloadConfigListener;

/**
 * A download listener that keeps the download's notification task in NotifyManager: progress
 * while it runs, then paused, failed or finished; a cancel removes it. On success it tells the app
 * downloader's receiver that the download is complete.
 */
public class NotificationBinder implements DownloadConfigListener {
    /**
     * Action and extra key of the completion broadcast; a receiver must use the same strings.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "android.ss.intent.action.DOWNLOAD_COMPLETE";
    public static final String EXTRA_DOWNLOAD_ID = "extra_click_download_ids";
    public final BaseNotifyTask task;

    public NotificationBinder(BaseNotifyTask task) {
        this.task = task;
    }

    /**
     * Builds the default task from the context, download id and title only.
     */
    public NotificationBinder(Context context, int downloadId, String title, String savePath, String fileName, String extra) {
        this(new DownloadNotifyTask(context, downloadId, title));
    }

    private void update(DownloadInfo info, BaseException error) {
        // A null info is ignored, so listeners may pass one without checking it.
        if (info == null) {
            return;
        }
        // Registering only when NotifyManager has no task for this download id keeps repeated
        // progress calls from adding duplicates; the info is bound before the add, so the task is
        // complete when it is first seen.
        if (NotifyManager.getInstance().getTask(info.o00Ooo()) == null) {
            task.bindInfo(info);
            NotifyManager.getInstance().addTask(task);
        }
        task.setTotalBytes(info.o0000oO0());
        task.setDownloadedBytes(info.Oooo0oO());
        // The last flag is true only while the status is 4, the same state that onStatusUpdate
        // shows as ongoing.
        task.updateStatus(info.o0000OO0(), error, false, info.o0000OO0() == 4);
    }

    @Override
    public void onPrepare(DownloadInfo info) {
        update(info, null);
    }

    @Override
    public void onStart(DownloadInfo info) {
        update(info, null);
    }

    @Override
    public void onFirstStart(DownloadInfo info) {
    }

    @Override
    public void onProgress(DownloadInfo info) {
        update(info, null);
    }

    @Override
    public void onPause(DownloadInfo info) {
        update(info, null);
    }

    @Override
    public void onSuccess(DownloadInfo info) {
        update(info, null);
        Context context = DownloadComponentManager.getAppContext();
        if (context != null && info != null) {
            Intent complete = new Intent(ACTION_DOWNLOAD_COMPLETE);
            // setPackage limits the broadcast to receivers in this app.
            complete.setPackage(context.getPackageName());
            complete.putExtra(EXTRA_DOWNLOAD_ID, info.o00Ooo());
            context.sendBroadcast(complete);
        }
    }

    @Override
    public void onFailure(DownloadInfo info, BaseException error) {
        update(info, error);
    }

    @Override
    public void onRetry(DownloadInfo info, BaseException error) {
    }

    @Override
    public void onCancel(DownloadInfo info) {
        if (info != null) {
            // Cancel removes the notification instead of updating it, so a cancelled download
            // leaves no entry.
            NotifyManager.getInstance().cancelAndRemove(info.o00Ooo());
        }
    }

    @Override
    public void onError(DownloadInfo info, BaseException error) {
        update(info, error);
    }

    @Override
    public void onWait(DownloadInfo info) {
    }

    /**
     * The notification of one download: its title, a progress bar while it runs, and a line for
     * paused, failed and finished.
     */
    public static class DownloadNotifyTask extends BaseNotifyTask {
        public final Context context;

        public DownloadNotifyTask(Context context, int downloadId, String title) {
            super(downloadId, title);
            // The application context is held so that the task does not keep an activity alive.
            this.context = context.getApplicationContext();
        }

        @Override
        public void onStatusUpdate(BaseException baseEx, boolean flag) {
            int state = getStatus();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download")
                    .setContentTitle(getFileName())
                    .setOngoing(state == 4);
            if (state == 4 || state == 1 || state == 2) {
                // Percent is downloaded bytes times 100 over the total: 512 of 2048 bytes gives
                // 25, and a total of 0 or less gives 0 and an indeterminate bar.
                int percent = getTotalBytes() > 0 ? (int) (getDownloadedBytes() * 100 / getTotalBytes()) : 0;
                builder.setSmallIcon(ResourceIds.getDrawableId("stat_sys_download", "android"))
                        .setProgress(100, percent, getTotalBytes() <= 0)
                        .setContentText(context.getString(R.string.appdl_downloading, percent));
            } else if (state == -3) {
                builder.setSmallIcon(ResourceIds.getDrawableId("stat_sys_download_done", "android"))
                        .setContentText(context.getString(R.string.appdl_download_finished));
            } else if (state == -2) {
                builder.setSmallIcon(ResourceIds.getDrawableId("stat_sys_download", "android"))
                        .setContentText(context.getString(R.string.appdl_download_paused));
            } else if (state == -1) {
                builder.setSmallIcon(ResourceIds.getDrawableId("stat_sys_warning", "android"))
                        .setContentText(context.getString(R.string.appdl_download_failed));
            } else {
                // Any other state returns without building or showing a notification.
                return;
            }
            Notification notification = builder.build();
            showNotification(notification);
        }
    }
}
