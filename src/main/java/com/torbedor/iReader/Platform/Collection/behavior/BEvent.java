package com.torbedor.iReader.Platform.Collection.behavior;

import android.content.Context;

import com.torbedor.iReader.tools.LOG;

/**
 * The app's behaviour events. Events are logged; the collection server is not part of this build.
 */
public class BEvent {
    public static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void onApplicationBackgroud() {
        LOG.I("BEvent", "app to background");
    }

    public static void event(String name) {
        LOG.I("BEvent", "event " + name);
    }
}
