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

    /** A page or item shown; realtime events go out at once. */
    public static void showEvent(java.util.Map<String, String> params, boolean realtime, Object extra) {
        LOG.I("BEvent", "show " + params + (realtime ? " (realtime)" : ""));
    }

    public static void clickEvent(java.util.Map<String, String> params, boolean realtime, Object extra) {
        LOG.I("BEvent", "click " + params + (realtime ? " (realtime)" : ""));
    }

    public static void event(String name, String value) {
        LOG.I("BEvent", name + " " + value);
    }

    public static void event(String name, int value) {
        LOG.I("BEvent", name + " " + value);
    }

    public static void event(String name, java.util.Map<String, String> params) {
        LOG.I("BEvent", name + " " + params);
    }

    public static void event(String name, java.util.Map<String, String> params, boolean realtime) {
        LOG.I("BEvent", name + " " + params + (realtime ? " (realtime)" : ""));
    }

    /** An event of the config's topic, sent at once. */
    public static void eventReal(String topic, String json, com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig config) {
        LOG.I("BEvent", topic + " " + json);
    }

    /** Sends the config's logged events after the delay. */
    public static void trigUploadTimer(int delay, int scene, com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig config) {
        LOG.I("BEvent", "upload " + config.getTopic() + " in " + delay);
    }
}
