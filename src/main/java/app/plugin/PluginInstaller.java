/*
 * Installs, loads, prunes and removes one named plugin package on disk. Each install, from a
 * downloaded zip or from a bundled asset, places the package at a version path named by the
 * current time in milliseconds. It then reads and checks the manifest from the package's
 * assets/plugin.meta entry, saves that time string as the active path info, registers the plugin
 * with PluginManager and caches the manifest. The installing and assetInstalling flags mark an
 * install in progress so cleanOldPlugins skips pruning meanwhile. Loading runs on a new thread,
 * installs from assets first when a default version is registered, and reports through
 * LoadCallback.
 */
package app.plugin;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import common.StringUtil;
import util.ZipExtractor;

public class PluginInstaller extends PluginBase {
    /**
     * Returned by getManifest ahead of the parent's manifest; written only through setManifest and
     * cleared by uninstall.
     */
    public volatile Plug_Manifest cachedManifest;
    /**
     * True while installFromZip runs; every return path of that method resets it.
     */
    public boolean installing = false;
    public boolean assetInstalling = false;
    /**
     * Set before loadAsyncOnce starts its worker and cleared on each exit path of that worker, so
     * a second call made meanwhile returns without doing anything.
     */
    public boolean loadRunning = false;


    public PluginInstaller(String PLugName) {
        super(PLugName);
    }


    /**
     * 从安装包中读取plugin.meta并解析插件Manifest信息
     *
     * @param plugName 插件名
     * @param pathInfo 安装版本
     * @return manifest
     */
    private Plug_Manifest readManifest(String plugName, String pathInfo) {
        // An empty or missing entry gives null, which callers treat as a broken package and delete
        // the copied file.
        String meta = ZipExtractor.readZipEntry(getInstallPath(plugName, pathInfo), "assets/plugin.meta");
        if (!TextUtils.isEmpty(meta)) {
            return parseManifest(meta);
        }
        return null;
    }


    /**
     * Returns the number in a path-info string, or 0 when it is not a plain long: "12345" gives
     * 12345, while "abc" or null gives 0 because the parse exception is caught and logged. Callers
     * read 0 or less as an unknown version.
     */
    public static long parseVersion(String version) {
        long v = 0;
        try {
            v = Long.parseLong(version);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
        return v;
    }


    /**
     * Refuses an empty plugin name or path info; otherwise the result is whether
     * PluginUtil.writePathInfo persisted the value.
     */
    private synchronized boolean savePathInfo(String pathInfo) {
        if (StringUtil.isEmpty(pluginName) || StringUtil.isEmpty(pathInfo)) {
            return false;
        }

        return PluginUtil.writePathInfo(pluginName, pathInfo);
    }


    /**
     * 安装插件 注意此方法必须在子线程调用，移动文件可能导致阻塞
     *
     * @return 插件是否安装成功
     */
    @Override
    public synchronized boolean installFromZip() {
        installing = true;
        // 移动插件
        PluginUtil.createDir(PluginUtil.getPlugDir(pluginName));

        // The version name is a millisecond timestamp, so newer installs compare numerically
        // larger, which cleanOldPlugins relies on when deciding what is older.
        String pathInfo = String.valueOf(System.currentTimeMillis());

        // If the stamp equals the loaded diff version, "1" is appended so the running copy is not
        // written over, e.g. "123" becomes "1231"; the clash is reported through CrashHandler.
        if (pathInfo.equals(PluginManager.getLoadedDiffPluginPathinfo(pluginName))) {
            pathInfo += "1";
            CrashHandler.throwCustomCrash(new Exception("pathInfo equals LoadedDiffPluginPathinfo" + pluginName));
        }
        // With no downloaded zip, pending downloads of both the full and diff zip are cancelled.
        // Web plugins then fail, and others fall back to the bundled asset, with installing
        // cleared first because installFromAssets uses its own flag.
        if (!FILE.isExist(PluginUtil.getZipPath(pluginName))) {
            FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginName), true);
            FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginName), true);
            if (PluginUtil.isWebPlugin(pluginName)) {
                installing = false;
                return false;
            }
            installing = false;
            return installFromAssets();
        }

        // The zip is moved by rename, so afterwards it no longer sits at the download path;
        // downloads for both zip paths are then cancelled.
        boolean move = moveZipToInstall(pathInfo);
        FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginName), true, false);
        FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginName), true, false);
        if (!move) {
            installing = false;
            return false;
        }
        // 解析信息
        Plug_Manifest manifest = readManifest(pluginName, pathInfo);
        if (manifest != null) {
            // Rejects the package when its name starts with "pluginweb" and it lists package names
            // without the one given here, or when validateOwner fails; the copied file is deleted
            // and a crash report is raised.
            if ((manifest.name.startsWith("pluginweb") && !manifest.getPackageNames().isEmpty() && !manifest.getPackageNames().contains("com.vellelor.cata.akmh")) || !validateOwner(manifest)) {
                FILE.deleteFileSafe(new File(getInstallPath(pluginName, pathInfo)));
                installing = false;
                CrashHandler.getInstance().throwCustomCrash(new Throwable("Plugin configuration error, the plugin does not belong to this project!!!"));
                return false;
            }
            // An architecture mismatch fails the install, but the copied file is left in place.
            if (!checkArchitecture(pathInfo, PluginUtil.getCpuArchitecture())) {
                installing = false;
                return false;
            }
        } else {
            // No readable manifest: the copied package is removed so it cannot become a candidate
            // version.
            FILE.deleteFileSafe(new File(getInstallPath(pluginName, pathInfo)));
            installing = false;
            return false;
        }

        // Only once the path info is saved does the version become pending, get registered and
        // cached; if saving fails the earlier path info stays active.
        if (savePathInfo(pathInfo)) {
            pendingPathInfo = pathInfo;
            PluginManager.addInstalledPlugin(pluginName, manifest, pathInfo);
            installing = false;
            setManifest(manifest);
            return true;
        }
        installing = false;
        return false;
    }

    @Override
    public synchronized Plug_Manifest getManifest() {
        // The cached manifest from the latest install wins over whatever the parent would read
        // from disk.
        if (cachedManifest != null) {
            return cachedManifest;
        }
        return super.getManifest();
    }


    /**
     * Reads from getInstallDir(pathInfo), whereas readManifest reads from
     * getInstallPath(pluginName, pathInfo).
     */
    @Override
    public String readMeta(String pathInfo) {
        // 解压plugin.meta
        return ZipExtractor.readZipEntry(getInstallDir(pathInfo), "assets/plugin.meta");
    }


    /**
     * 清理该插件所有无用的版本
     */
    public synchronized void cleanOldPlugins() {
        // Nothing is pruned without an active version or while either install is in progress.
        if (getPathInfo() == null) return;
        if (assetInstalling || installing) return;

        File plugRootDir = new File(PluginUtil.getPlugDir(pluginName));
        String keepVersion = readPathInfo();
        long keepVer = parseVersion(keepVersion);
        if (TextUtils.isEmpty(keepVersion)) return;
        if (plugRootDir.exists() && plugRootDir.isDirectory()) {
            File[] oldVersions = plugRootDir.listFiles();
            if (oldVersions == null) return;
            for (File old : oldVersions) {
                String fileName = old.getName();
                // Only .jar and .apk files count; the version is the name before the last dot,
                // e.g. "123.apk" gives "123".
                if (fileName.endsWith(".jar") || fileName.endsWith(".apk")) {
                    String version = fileName.substring(0, fileName.lastIndexOf("."));
                    String loaded = PluginManager.getLoadedDiffPluginPathinfo(pluginName);
                    // The active version and the loaded diff version are always kept.
                    if (!version.equalsIgnoreCase(keepVersion) && !version.equals(loaded)) {
                        long v = parseVersion(version);
                        long l = parseVersion(loaded);
                        // A file is deleted only if it is older than both the loaded and the
                        // active version, and a nonpositive version does not block deletion. With
                        // loaded 200 and active 300, file 100 is deleted and 250 is kept. A
                        // non-numeric name parses to 0 and is deleted when both are positive.
                        if ((l <= 0 || v < l) && (keepVer <= 0 || v < keepVer)) {
                            old.delete();
                            // Also removes the folder named after the version that sits beside the
                            // package file.
                            FILE.deleteDirectory(new File(old.getParent() + "/" + version));

                            // 清理dex文件
                            File dexPath20 = new File(PluginUtil.getDexCacheFilePath(pluginName, version));
                            if (dexPath20.exists()) {
                                dexPath20.delete();
                            }

                            // The dex cache is looked up a second time with an empty plugin name,
                            // and both locations are cleared.
                            File dexPath22 = new File(PluginUtil.getDexCacheFilePath("", version));
                            if (dexPath22.exists()) {
                                dexPath22.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void loadAsync(final PlatForm platform, final LoadCallback callback) {

        // Work runs on a new thread, and every callback is posted to the application's main
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoadStart();
                        }
                    }
                });
                final Class stub;
                //如果之前是assets安装的插件则取assets的版本信息匹配
                Double defaultVersion = (Double) PluginManager.getDefaultPlugin().get(pluginName);
                if (defaultVersion != null) {
                    if (!isInstall(defaultVersion, false)) {
                        installFromAssets();
                    }
                } else {//否则可能是升级包
                    // Without a default version any installed version is accepted; if none is
                    // installed the callback gets onLoadFail then onNotInstalled.
                    if (!isInstall(0.0, false)) {
                        if (callback != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoadFail();
                                    callback.onNotInstalled();
                                }
                            });
                        }
                        return;
                    }
                }
                if (!canLoad()) {
                    if (callback != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoadFail();
                                callback.onNotLoadable();
                            }
                        });
                    }
                    return;
                }
                try {
                    ClassLoader loader = platform.getAPPContext().getClassLoader();
                    // The main class named in the manifest is loaded through the platform
                    // context's class loader and handed to onLoaded. A missing class posts
                    // onLoadFail then onClassNotFound.
                    stub = loader.loadClass(getManifest().mainClass);
                    if (callback != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(stub);
                            }
                        });
                    }
                } catch (ClassNotFoundException e) {
                    LOG.E("log", e.getMessage());
                    if (callback != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoadFail();
                                callback.onClassNotFound();
                            }
                        });
                    }
                    return;
                }
            }
        }).start();
    }

    /**
     * Returns false when the rename fails, leaving the zip at its download path.
     */
    public boolean moveZipToInstall(String pathInfo) {
        String dstFilePath = getInstallPath(pluginName, pathInfo);
        return FILE.rename(PluginUtil.getZipPath(pluginName), dstFilePath);
    }

    public synchronized String readPathInfo() {
        return PluginUtil.getPathInfo(pluginName);
    }

    public Plug_Manifest getCachedManifest() {
        return cachedManifest;
    }


    /**
     * The copy and checks run under the instance lock; registration and setManifest happen after
     * the lock is released.
     */
    public boolean installFromAssets() {
        String pathInfo;
        // 解析信息
        Plug_Manifest manifest = null;
        synchronized (this) {
            assetInstalling = true;
            Double defaultVersion = (Double) PluginManager.getDefaultPlugin().get(pluginName);
            // Already installed at the bundled version, so nothing is copied.
            if (defaultVersion != null && isInstall(defaultVersion, false)) {
                assetInstalling = false;
                return true;
            }
            // 从assets复制插件
            PluginUtil.createDir(PluginUtil.getPlugDir(pluginName));
            pathInfo = String.valueOf(System.currentTimeMillis());
            if (pathInfo.equals(PluginManager.getLoadedDiffPluginPathinfo(pluginName))) {
                pathInfo += "1";
                CrashHandler.throwCustomCrash(new Exception("pathInfo equals LoadedDiffPluginPathinfo" + pluginName));
            }
            StringBuilder log = new StringBuilder();
            AssetManager am = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                log.append(" getAssets ");
                am = IreaderApplication.getInstance().getAssets();
                log.append(" am.open ");
                in = am.open(pluginName + ".apk");
                log.append(" createDirWithFile ");
                FILE.createDirWithFile(getInstallPath(pluginName, pathInfo));
                log.append(" new FileOutputStream ");
                out = new FileOutputStream(getInstallPath(pluginName, pathInfo), false);
                log.append(" in.read ");
                byte[] b = new byte[2048];
                int n;
                log.append(" read ");
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
                assetInstalling = false;
                return false;
            } finally {
                Util.close(in);
                Util.close(out);
            }
            // These five named plugins skip the architecture check.
            if (!"pluginwebdiff_bookdetail".equals(pluginName) && !"pluginwebdiff_movie".equals(pluginName) && !"pluginweb_search".equals(pluginName) && !"pluginwebdiff_zxing".equals(pluginName) && !"pluginwebdiff_config".equals(pluginName)) {
                if (!checkArchitecture(pathInfo, PluginUtil.getCpuArchitecture())) {
                    assetInstalling = false;
                    return false;
                }
            }

            manifest = readManifest(pluginName, pathInfo);
            if (manifest != null) {
            } else {
                // A package without a readable manifest is deleted and the install fails.
                FILE.deleteFileSafe(new File(getInstallPath(pluginName, pathInfo)));
                assetInstalling = false;
                return false;
            }
            // On success the new version becomes pending; on failure the earlier path info stays
            // active.
            if (savePathInfo(pathInfo)) {
                assetInstalling = false;
                pendingPathInfo = pathInfo;
            } else {
                assetInstalling = false;
                return false;
            }
        }
        PluginManager.addInstalledPlugin(pluginName, manifest, pathInfo);
        setManifest(manifest);
        return true;
    }

    /**
     * Unlike loadAsync, callbacks here run directly on the worker thread and onLoaded always
     * receives null.
     */
    public void loadAsyncOnce(final LoadCallback callback) {
        if (loadRunning) {
            return;
        }
        loadRunning = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // When PlatForm already reports the plugin ready, the install and load checks are
                // skipped and onLoaded is called at once.
                if (!PlatForm.isReadyLoad(pluginName)) {
                    //如果之前是assets安装的插件则取assets的版本信息匹配
                    Double defaultVersion = (Double) PluginManager.getDefaultPlugin().get(pluginName);
                    if (defaultVersion != null) {
                        if (!isInstall(defaultVersion, false)) {
                            installFromAssets();
                        }
                    } else {//否则可能是升级包
                        // A missing upgrade package is reported as onClassNotFound only, with no
                        // onLoadFail.
                        if (!isInstall(0, false)) {
                            if (callback != null) {
                                callback.onClassNotFound();
                            }
                            loadRunning = false;
                            return;
                        }
                    }
                    if (!canLoad()) {
                        if (callback != null) {
                            callback.onNotLoadable();
                        }
                        loadRunning = false;
                        return;
                    }
                }
                if (callback != null) {
                    callback.onLoaded(null);
                }
                loadRunning = false;
            }
        }).start();
    }


    /**
     * Keeps the cached manifest and the parent's installedManifest in step.
     */
    public synchronized void setManifest(Plug_Manifest manifest) {
        this.cachedManifest = manifest;
        this.installedManifest = manifest;
    }




    /**
     * True only when PluginManager lists the plugin as installed and the parent check also passes.
     */
    @Override
    public boolean isInstall(double version, boolean validate) {
        // 判断是否在安装列表中
        if (PluginManager.getInstalledPlugin().get(pluginName) != null && super.isInstall(version, validate))
            return true;
        return false;
    }

    /**
     * Unregisters the plugin, deletes every stored version and clears the manifest; any exception
     * is logged and gives false. The finally block clears the platform's plugin context whether or
     * not this succeeded.
     */
    @Override
    public boolean uninstall() {
        try {
            PluginManager.unInstalledPlugin(pluginName);
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginName)));
            setManifest(null);
            return true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            PlatForm.clearPluginContext(pluginName);
        }
        return false;
    }


}
