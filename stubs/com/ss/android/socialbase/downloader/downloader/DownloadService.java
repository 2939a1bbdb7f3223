package com.ss.android.socialbase.downloader.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.download2.DownloadComponentManager;

/**
 * Stand-in for the outside downloader SDK's independent download service: bound, it gives the
 * download binder of the independent process side.
 */
public class DownloadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return DownloadComponentManager.getIndependentService().onBind(intent);
    }
}
