package com.ss.android.socialbase.appdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Collections;

import app.download2.DownloadManagerProxy;
import app.download4.DialogUtils;

/**
 * Stand-in for the outside downloader SDK's app-download receiver, registered by AppDownloadManager
 * at its start: a completed download (DOWNLOAD_COMPLETE) is installed when it is an APK, and a
 * network that comes back restarts the APK downloads that failed or waited for it.
 */
public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if ("android.ss.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
            int id = intent.getIntExtra("extra_click_download_ids", 0);
            if (id != 0) {
                DialogUtils.getAutoInstallStatus(context, id, false);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            DownloadManagerProxy proxy = DownloadManagerProxy.getInstance(context);
            proxy.restartAllFailedTasks(Collections.singletonList(DialogUtils.APK_MIME));
            proxy.restartAllPausedTasks(Collections.singletonList(DialogUtils.APK_MIME));
        }
    }
}
