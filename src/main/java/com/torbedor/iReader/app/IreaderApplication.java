package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.LOG;
import com.umeng.message.MessageChannel;

import app.core.ActivityTracker;
import app.core.PluginContext;
import app.stub.AppStubHelper;
import push.PushManager;
import push2.PushMessageHandler;
import push2.VendorPushCallback;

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
        com.torbedor.iReader.crashcollect.CrashHandler.getInstance().start(this);
        PluginContext.onCreate(this);
        ActivityTracker.getInstance().monitorForeground(this);
        AppStubHelper.init(this);
        image.loader.ImageLoader.init(this, null);
        startPush();
        com.torbedor.iReader.voice.media.VoicePlayer.setListener(new voice.VoicePlayListener());
    }

    /**
     * The app's push start: the push service's messages go to PushMessageHandler, and the vendor
     * push registers with the key and secret from the manifest's meta-data.
     */
    private void startPush() {
        MessageChannel.register(this, PushMessageHandler.getInstance());
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                PushManager.getInstance().initPush(this, meta.getString("MCS_APP_KEY"), meta.getString("MCS_APP_SECRET"),
                        new VendorPushCallback());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
    }

    /** Runs the task on the main thread: at once when called there, else posted. */
    public void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public Handler getHandler() {
        return handler;
    }
}
