package com.torbedor.iReader.plugin;

import app.plugin.PluginBase;

/**
 * Makes the plugin object for a plugin name.
 */
public class PluginFactory {

    public static PluginBase createPlugin(String name) {
        return new PluginBase(name);
    }
}
