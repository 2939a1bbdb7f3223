package com.ss.android.socialbase.downloader.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ss.android.socialbase.downloader.notification.DownloadNotificationService;

/**
 * Stand-in for the outside downloader SDK's connectivity receiver: a change of network goes to the
 * download notification service, which restarts the downloads that waited for it.
 */
public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        Intent service = new Intent(context, DownloadNotificationService.class);
        service.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            context.startService(service);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
