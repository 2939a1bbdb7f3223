package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.os.Build;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.vellelor.cata.akmh.R;

import java.io.File;

/**
 * Helpers for the pages that plugins and plugin-like screens show, and the plugin folders: each
 * plugin's versions in plugins/NAME/ (PATHINFO.apk, the pathInfo file naming the one in use),
 * downloaded packages in plugins/download/.
 */
public class PluginUtil {
    public static final String PATH_INFO_FILE = "pathInfo";

    /** The closing page slides out to the right and the one below slides back in. */
    public static void activityRightInRightOut(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
    }

    public static String getPlugDir(String name) {
        return PATH.getWorkDir() + "plugins/" + name + "/";
    }

    /** Where a downloaded full package of the plugin waits to be installed. */
    public static String getZipPath(String name) {
        return PATH.getWorkDir() + "plugins/download/" + name + ".zip";
    }

    /** Where a downloaded update (diff) package of the plugin waits. */
    public static String getDiffZipPath(String name) {
        return PATH.getWorkDir() + "plugins/download/" + name + ".diff.zip";
    }

    public static String getDexCacheFilePath(String name, String version) {
        return PATH.getWorkDir() + "plugins/dex/" + name + version + ".dex";
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteDirectory(File dir) {
        return FILE.deleteDirectory(dir);
    }

    /** A web plugin ("pluginweb_NAME") installs only from a download, never from assets. */
    public static boolean isWebPlugin(String name) {
        return name.startsWith("pluginweb_");
    }

    public static boolean writePathInfo(String name, String pathInfo) {
        return FILE.writePathContent(getPlugDir(name) + PATH_INFO_FILE, pathInfo);
    }

    /** The version of the plugin in use, or null. */
    public static String getPathInfo(String name) {
        String pathInfo = FILE.readPathContent(getPlugDir(name) + PATH_INFO_FILE);
        return pathInfo == null ? null : pathInfo.trim();
    }

    /** The device's main CPU architecture (ABI), as native library folders name it. */
    public static String getCpuArchitecture() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }
}
