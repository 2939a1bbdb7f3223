package com.ss.android.socialbase.appdownloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download2.DownloadManagerProxy;
import app.download4.DownloadCallback;
import setupBrightnessWindow.ErrorHandler;

/**
 * Stand-in for the outside downloader SDK's app-download service: DOWNLOAD_DELETE (extra
 * extra_click_download_ids) cancels that download; a paused download handed to it resumes.
 */
public class DownloadHandlerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "android.ss.intent.action.DOWNLOAD_DELETE".equals(intent.getAction())) {
            int id = intent.getIntExtra("extra_click_download_ids", 0);
            if (id != 0) {
                DownloadManagerProxy.getInstance(this).cancelDownload(id);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A paused download from a notification click resumes, and the callback hears its start. */
    public static void OooO0Oo(Context context, DownloadInfo info, DownloadCallback callback, ErrorHandler errorHandler) {
        if (info == null || info.o0000OO0() != -2) {
            return;
        }
        DownloadManagerProxy.getInstance(context).resumeDownload(info.o00Ooo());
        if (callback != null) {
            callback.onDownloadStart(info);
        }
    }
}
