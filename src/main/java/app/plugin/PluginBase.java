package app.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One plugin by its name. A version of it is installed as getPlugDir(name)/PATHINFO.apk, a
 * package (zip) whose assets/plugin.meta is its manifest; the pathInfo file in that folder names
 * the version in use.
 */
public abstract class PluginBase {
    public String pluginName;
    /** The version installed in this process and not yet loaded. */
    public volatile String pendingPathInfo;
    public volatile Plug_Manifest installedManifest;

    public PluginBase(String pluginName) {
        this.pluginName = pluginName;
    }

    public interface LoadCallback {
        void onLoadStart();

        void onLoaded(Class stub);

        void onLoadFail();

        void onNotInstalled();

        void onNotLoadable();

        void onClassNotFound();
    }

    /** Installs the downloaded package, or the one that ships in assets; on a worker thread. */
    public abstract boolean installFromZip();

    public abstract String readMeta(String pathInfo);

    public abstract void loadAsync(PlatForm platform, LoadCallback callback);

    public abstract boolean uninstall();

    public String getInstallPath(String name, String pathInfo) {
        return PluginUtil.getPlugDir(name) + pathInfo + ".apk";
    }

    public String getInstallDir(String pathInfo) {
        return getInstallPath(pluginName, pathInfo);
    }

    /** The manifest from plugin.meta's JSON, or null when it is no manifest. */
    public Plug_Manifest parseManifest(String meta) {
        return Plug_Manifest.parse(meta);
    }

    /** The package is this plugin's: its manifest names it. */
    public boolean validateOwner(Plug_Manifest manifest) {
        return manifest != null && pluginName.equals(manifest.name);
    }

    /**
     * The package runs on the CPU: it has no native libraries, or has them for the CPU
     * (lib/CPU/ entries).
     */
    public boolean checkArchitecture(String pathInfo, String cpu) {
        boolean hasNative = false;
        try (ZipFile zip = new ZipFile(getInstallPath(pluginName, pathInfo))) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/" + cpu + "/")) {
                    return true;
                }
                hasNative |= name.startsWith("lib/");
            }
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
        return !hasNative;
    }

    /** The version in use: the one just installed, else the one the pathInfo file names. */
    public String getPathInfo() {
        return pendingPathInfo != null ? pendingPathInfo : PluginUtil.getPathInfo(pluginName);
    }

    /** The version in use is there and its manifest names a main class. */
    public boolean canLoad() {
        Plug_Manifest manifest = getManifest();
        return manifest != null && !TextUtils.isEmpty(manifest.mainClass) && FILE.isExist(getInstallDir(getPathInfo()));
    }

    /** A version at least as new is installed (and, with validate, is this plugin's). */
    public boolean isInstall(double version, boolean validate) {
        String pathInfo = getPathInfo();
        if (TextUtils.isEmpty(pathInfo) || !FILE.isExist(getInstallDir(pathInfo))) {
            return false;
        }
        Plug_Manifest manifest = getManifest();
        return manifest != null && manifest.version >= version && (!validate || validateOwner(manifest));
    }

    public synchronized Plug_Manifest getManifest() {
        if (installedManifest == null && !TextUtils.isEmpty(getPathInfo())) {
            installedManifest = parseManifest(readMeta(getPathInfo()));
        }
        return installedManifest;
    }
}
