package com.torbedor.iReader.plugin;

import app.plugin.PluginInstaller;

/**
 * Makes the plugin object for a plugin name.
 */
public class PluginFactory {

    public static PluginInstaller createPlugin(String name) {
        return new PluginInstaller(name);
    }
}
