package com.vellelor.cata.akmh;

import android.content.Context;

import com.torbedor.iReader.app.IreaderApplication;

import app.core.ActivityTracker;
import app.download.engine.BookIdeaData;
import app.download.impl.DownloadManagerImpl;
import app.download2.DownloadComponentManager;
import app.download2.DownloadManager;
import app.download2.DownloadManagerProxy;
import app.download4.AppDownloadManager;
import app.download4.UnknownSourceInstaller;
import app.settings.DownloadSettings;
import download.DownloadStarter;

/**
 * Drops the downloader's process state, as a new process (a new start of the app) has it; the
 * files and the database stay.
 */
final class DownloadReset {
    /** The app as a new process starts it: its activity tracker is new. */
    public static class NewProcess extends IreaderApplication {
        @Override
        protected void attachBaseContext(Context base) {
            ActivityTracker.instance = null;
            super.attachBaseContext(base);
        }
    }

    static void reset() {
        // The new start's context at once: work of the last start still running finds this one.
        DownloadComponentManager.appContext = org.robolectric.RuntimeEnvironment.getApplication();
        DownloadComponentManager.cacheStore = null;
        DownloadComponentManager.downloadQueue = null;
        DownloadComponentManager.downloadConfig = null;
        DownloadComponentManager.componentInitialized = false;
        DownloadComponentManager.receiverRegistered = false;
        DownloadComponentManager.connectivityReceiver = null;
        DownloadComponentManager.independentService = null;
        DownloadComponentManager.eventCallback = null;
        DownloadManagerProxy.instance = null;
        DownloadManager.instance = null;
        DownloadManagerImpl.instance = null;
        BookIdeaData.instance = null;
        synchronized (DownloadSettings.cache) {
            DownloadSettings.cache.clear();
        }
        DownloadSettings.current = null;
        DownloadStarter.inited = false;
        DownloadStarter.resumed = false;
    }

    /** reset(), and the ad module's app downloads: their manager and the installer's queue. */
    static void resetAppDownloads() {
        reset();
        AppDownloadManager.INSTANCE = null;
        AppDownloadManager.initialized = false;
        AppDownloadManager.receiverRegistered = false;
        UnknownSourceInstaller installer = UnknownSourceInstaller.getInstance();
        installer.pendingIds.clear();
        installer.installing = false;
        installer.lastAttemptTime = 0;
        installer.lastInstallTime = 0;
    }
}
