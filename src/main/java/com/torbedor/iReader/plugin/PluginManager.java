package com.torbedor.iReader.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.InputStream;

/**
 * Installs the app's plugin packages that ship in assets/plugins into the plugin folder. This
 * build ships no plugin package, so none is installed and the callers take their no-plugin path.
 */
public class PluginManager {

    public static String getPluginDir() {
        return PATH.getWorkDir() + "plugins/";
    }

    public static String getPluginPath(String name) {
        return getPluginDir() + name + ".apk";
    }

    public static void init() {
        new java.io.File(getPluginDir()).mkdirs();
    }

    public static boolean isInstall(String name) {
        return FILE.isExist(getPluginPath(name));
    }

    /**
     * Copies assets/plugins/NAME.apk into the plugin folder once; false when the asset is absent.
     */
    public static boolean installAssetPlugin(String name) {
        if (isInstall(name)) {
            return true;
        }
        try {
            InputStream in = APP.getAppContext().getAssets().open("plugins/" + name + ".apk");
            return FILE.copy(in, getPluginPath(name)) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean loadDiffPlugin(String name) {
        return installAssetPlugin(name);
    }

    public static boolean preLoadDexFile(String name) {
        return isInstall(name);
    }

    /** Loads the newest installed version of the plugin: the one in the plugin folder. */
    public static boolean loadLastVersionDiffPlugin(String name) {
        return loadDiffPlugin(name);
    }
}
