package com.torbedor.iReader.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's installed plugins. Each installs through its PluginInstaller (PluginFactory): from
 * the package a download left, else from the one that ships as assets/NAME.apk, into
 * plugins/NAME/PATHINFO.apk with a pathInfo file. This build ships no plugin package, so unless
 * one was downloaded none is installed and the callers take their no-plugin path.
 */
public class PluginManager {
    /** Installed plugins: name to the version (pathInfo) in use; filled from the folders. */
    private static volatile Map<String, String> installed;
    /** Versions loaded in this process, by plugin. */
    private static final Map<String, String> loaded = new ConcurrentHashMap<>();

    public static String getPluginDir() {
        return PATH.getWorkDir() + "plugins/";
    }

    public static void init() {
        new java.io.File(getPluginDir()).mkdirs();
        installed = null;
        loaded.clear();
    }

    public static boolean isInstall(String name) {
        return PluginFactory.createPlugin(name).isInstall(0.0, false);
    }

    /** Installs the plugin once, from assets/NAME.apk; false when that is absent. */
    public static boolean installAssetPlugin(String name) {
        return isInstall(name) || PluginFactory.createPlugin(name).installFromAssets();
    }

    public static boolean loadDiffPlugin(String name) {
        if (!installAssetPlugin(name)) {
            return false;
        }
        loaded.put(name, PluginFactory.createPlugin(name).getPathInfo());
        return true;
    }

    public static boolean preLoadDexFile(String name) {
        return isInstall(name);
    }

    /** Loads the newest installed version of the plugin. */
    public static boolean loadLastVersionDiffPlugin(String name) {
        return loadDiffPlugin(name);
    }

    /** The version of the plugin loaded in this process, or null. */
    public static String getLoadedDiffPluginPathinfo(String name) {
        return loaded.get(name);
    }

    public static synchronized Map<String, String> getInstalledPlugin() {
        if (installed == null) {
            installed = new ConcurrentHashMap<>();
            File[] dirs = new File(getPluginDir()).listFiles();
            for (File dir : dirs == null ? new File[0] : dirs) {
                String pathInfo = PluginUtil.getPathInfo(dir.getName());
                if (pathInfo != null && !pathInfo.isEmpty()) {
                    installed.put(dir.getName(), pathInfo);
                }
            }
        }
        return installed;
    }

    public static void addInstalledPlugin(String name, Plug_Manifest manifest, String pathInfo) {
        getInstalledPlugin().put(name, pathInfo);
        LOG.I("PluginManager", "installed " + name + " " + pathInfo + (manifest == null ? "" : " v" + manifest.version));
    }

    public static void unInstalledPlugin(String name) {
        getInstalledPlugin().remove(name);
        loaded.remove(name);
    }

    /** The plugins that ship as assets/NAME.apk, with their versions. */
    public static Map<String, Object> getDefaultPlugin() {
        Map<String, Object> plugins = new ConcurrentHashMap<>();
        try {
            String[] assets = APP.getAppContext().getAssets().list("");
            for (String asset : assets == null ? new String[0] : assets) {
                if (asset.endsWith(".apk")) {
                    plugins.put(asset.substring(0, asset.length() - 4), assetVersion(asset));
                }
            }
        } catch (IOException e) {
            LOG.e(e);
        }
        return plugins;
    }

    private static Double assetVersion(String asset) {
        File copy = new File(PATH.getCacheDirInternal(), asset);
        try {
            com.torbedor.iReader.tools.FILE.copy(APP.getAppContext().getAssets().open(asset), copy.getPath());
            Plug_Manifest manifest = Plug_Manifest.parse(util.ZipExtractor.readZipEntry(copy.getPath(), "assets/plugin.meta"));
            return manifest == null ? 0.0 : manifest.version;
        } catch (IOException e) {
            return 0.0;
        } finally {
            copy.delete();
        }
    }
}
