package com.vellelor.cata.akmh;

import app.download.engine.BookIdeaData;
import app.download.impl.DownloadManagerImpl;
import app.download2.DownloadComponentManager;
import app.download2.DownloadManager;
import app.download2.DownloadManagerProxy;
import app.settings.DownloadSettings;
import download.DownloadStarter;

/**
 * Drops the downloader's process state, as a new process (a new start of the app) has it; the
 * files and the database stay.
 */
final class DownloadReset {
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
}
