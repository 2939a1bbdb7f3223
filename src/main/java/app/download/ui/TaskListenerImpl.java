package app.download.ui;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download.handler.DownloadTaskCache;
import app.download2.EventCallback;

/**
 * The downloader's task events, handed to the listeners of DownloadTaskCache: a start (event 1),
 * a pause (event 3), a failure (status -1) and a finish (status -3).
 */
public class TaskListenerImpl implements EventCallback {
    @Override
    public void notifyEvent(DownloadInfo info, int event, int status) {
        if (info == null) {
            return;
        }
        if (status == -3) {
            DownloadTaskCache.getInstance().notifySuccess(info, "");
        } else if (status == -1) {
            DownloadTaskCache.getInstance().notifyFailed(info, info.OooooOo(), "");
        } else if (event == 3) {
            DownloadTaskCache.getInstance().notifyPaused(info);
        } else if (event == 1) {
            DownloadTaskCache.getInstance().notifyStarted(info, "");
        }
    }
}
