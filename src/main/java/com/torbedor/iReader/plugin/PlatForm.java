package com.torbedor.iReader.plugin;

import android.content.Context;

import com.torbedor.iReader.app.APP;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context a plugin is loaded in; the plugins that have one are ready to load. This build has
 * no class loader of its own for plugin packages, so a plugin's classes come through the app's.
 */
public class PlatForm {
    private static final Map<String, PlatForm> contexts = new ConcurrentHashMap<>();

    public PlatForm(String pluginName) {
        contexts.put(pluginName, this);
    }

    public static boolean isReadyLoad(String pluginName) {
        return contexts.containsKey(pluginName);
    }

    public static void clearPluginContext(String pluginName) {
        contexts.remove(pluginName);
    }

    public Context getAPPContext() {
        return APP.getAppContext();
    }
}
