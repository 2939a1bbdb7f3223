package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import app.hotfix.FileHelper;
import app.hotfix.HotfixManager;

/**
 * The shell that the manifest names: it loads the hotfix patch (if one is installed and valid)
 * before the app's classes run, and HotfixManager then creates the app's IreaderApplication, to
 * which it hands on onCreate; the activity-lifecycle callbacks that the app registers are
 * registered here too, as activities report to the shell.
 */
public class HotfixApplication extends Application {
    public Application delegate;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        delegate = HotfixManager.loadHotfix(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (delegate == null) {
            return;
        }
        delegate.onCreate();
        @SuppressWarnings("unchecked")
        ArrayList<ActivityLifecycleCallbacks> callbacks = (ArrayList<ActivityLifecycleCallbacks>) FileHelper.getField(delegate, "mActivityLifecycleCallbacks");
        if (callbacks != null) {
            for (ActivityLifecycleCallbacks callback : callbacks) {
                registerActivityLifecycleCallbacks(callback);
            }
        }
    }
}
