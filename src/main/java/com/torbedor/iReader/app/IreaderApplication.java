package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.ActivityTracker;
import app.core.PluginContext;
import app.stub.AppStubHelper;

/**
 * The app's Application: keeps the instance and the main-thread handler, and hands the process
 * start to APP through PluginContext.
 */
public class IreaderApplication extends Application {
    public static IreaderApplication instance;
    public Handler handler;

    public static IreaderApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        PluginContext.onAttachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PluginContext.onCreate(this);
        ActivityTracker.getInstance().monitorForeground(this);
        AppStubHelper.init(this);
    }

    public Handler getHandler() {
        return handler;
    }

    /** Runs the task on the main thread, after what is already queued there. */
    public void runOnUiThread(Runnable task) {
        handler.post(task);
    }
}
