package com.ss.android.socialbase.downloader.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the outside downloader SDK's record store service.
 */
public class SqlDownloadCacheService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
