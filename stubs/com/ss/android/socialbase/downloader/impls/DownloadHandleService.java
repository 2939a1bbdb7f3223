package com.ss.android.socialbase.downloader.impls;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.download.engine.BookIdeaData;
import app.download2.DownloadManager;

/**
 * Stand-in for the outside downloader SDK's process service: "MULTI_PROCESS_NOTIFY" starts the
 * independent process side; "PROCESS_NOTIFY" with "extra_download_id" records that the download
 * now runs on that side.
 */
public class DownloadHandleService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.ss.android.downloader.action.MULTI_PROCESS_NOTIFY".equals(action)) {
            BookIdeaData.getInstance(true).start();
        } else if ("com.ss.android.downloader.action.PROCESS_NOTIFY".equals(action)) {
            int id = intent.getIntExtra("extra_download_id", 0);
            if (id != 0) {
                DownloadManager.getInstance().setFlag(id, true);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
