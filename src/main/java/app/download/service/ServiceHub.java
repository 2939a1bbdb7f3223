package app.download.service;

import android.content.Context;

import app.core.ActivityTracker;

/**
 * Tells the downloader whether the app is in the foreground, from the app's activity tracker.
 */
public class ServiceHub {
    public static final ServiceHub instance = new ServiceHub();
    public Context context;

    public static ServiceHub getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public boolean isAppForeground() {
        return ActivityTracker.getInstance().startedCount > 0;
    }
}
