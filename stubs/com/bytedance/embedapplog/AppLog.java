package com.bytedance.embedapplog;

import android.os.Bundle;

import app.config.EventLog;
import app.config.TrackerCore;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the event SDK's facade (the SDK can't be had): no AB test, auto-active on, no extra
 * address parameters; a v3 event is posted to the app's tracker as an event with its params.
 */
public class AppLog {
    public static volatile boolean autoActive = true;
    public static final DataObserver observer = new DataObserver();

    public static Map<String, String> getIAppParam() {
        return null;
    }

    public static DataObserver getDataObserver() {
        return observer;
    }

    public static String getAbConfigVersion() {
        return null;
    }

    public static String getAbSDKVersion() {
        return null;
    }

    public static boolean getAutoActiveState() {
        return autoActive;
    }

    public static void onEventV3(String event, Bundle params) {
        JSONObject json = new JSONObject();
        try {
            for (String key : params.keySet()) {
                json.put(key, params.get(key));
            }
        } catch (Exception e) {
            // keys whose values JSON can't take are left out
        }
        TrackerCore.postEvent(new EventLog("event_v3", event, null, 0L, 0L, json.toString()));
    }

    /** Told of each fetched remote config; the stand-in keeps the last. */
    public static class DataObserver {
        public volatile JSONObject lastConfig;
        public volatile boolean changed;

        public void onRemoteConfigGet(boolean changed, JSONObject config) {
            this.changed = changed;
            this.lastConfig = config;
        }
    }
}
