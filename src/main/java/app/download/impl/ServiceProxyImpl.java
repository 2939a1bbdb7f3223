package app.download.impl;

import android.content.Intent;
import android.os.IBinder;

import app.download.engine.DefaultTaskScheduler;
import app.download.engine.DownloadBinder;

/**
 * The download service of the independent process: it schedules like this process's one, and
 * bound it gives the DownloadBinder over that side's downloads.
 */
public class ServiceProxyImpl extends DefaultTaskScheduler {
    public DownloadBinder binder;

    @Override
    public synchronized IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new DownloadBinder();
        }
        return binder;
    }
}
