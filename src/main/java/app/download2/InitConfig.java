/*
 * Holds the downloader's start-up settings as public fields, each with a plain getter, and build()
 * hands the whole object to a new DownloadManagerProxy. Most fields are set by direct assignment;
 * three setters return this for chaining. Numbers and flags start at Java defaults except
 * autoBootEnabled, which starts true, and taskListeners starts as an empty ArrayList.
 */
package app.download2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.network.download.ConnectionFactory;
import app.network.download.DownloadConnector;
import app.network.download.HostResolver;
import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.ChunkHandler;
import setupBrightnessWindow.ConfigProvider;
import showFloatMessage.StatsReporter;

/**
 * The downloader's set-up: its context, the slots that replace the built-in parts and the list
 * provider whose mime types are resumed at start. Empty slots keep the built-in parts.
 */
public class InitConfig {
    /**
     * Set by the constructor; every other object field stays null until assigned.
     */
    public Context context;
    /**
     * The DownloadDao slot is cacheStore; the field named downloadDao holds a ChunkFilterStub, the
     * type DownloadManagerBase.setDownloadDao also takes.
     */
    public DownloadDao cacheStore;
    public TargetNameResolver connectionSwitcher;
    public ByteLimiter downloadStore;
    public ChunkFilterStub downloadDao;
    public int maxConcurrentCount;
    public DownloadConnector mainHttpService;
    public ConnectionFactory mainHttpClient;
    public DownloadListProvider downloadConfig;
    /**
     * Eight executor slots, all null until set.
     */
    public ExecutorService cpuExecutor;
    public ExecutorService defaultExecutor;
    public ExecutorService mixExecutor;
    public ExecutorService serialExecutor;
    public ExecutorService customMixExecutor;
    public ExecutorService dbExecutor;
    public ExecutorService chunkExecutor;
    public ExecutorService httpExecutor;
    /**
     * Starts as an empty mutable list, and getTaskListeners returns this same list, so handlers
     * can be added to it directly.
     */
    public List<ChunkHandler> taskListeners = new ArrayList<>();
    public ResourceInfoProvider serviceStub;
    public int bufferSize;
    public ConnectionCreator recordStore;
    public boolean autoStarted;
    public int maxRetryCount;
    public ConfigProvider configProvider;
    public HostResolver dnsResolver;
    public ErrorHandler notificationRouter;
    public boolean autoBootEnabled = true;
    public StatsReporter statsReporter;

    /**
     * Only the context is taken here; everything else comes from field assignment or the three
     * setters.
     */
    public InitConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public DownloadDao getCacheStore() {
        return cacheStore;
    }

    public TargetNameResolver getConnectionSwitcher() {
        return connectionSwitcher;
    }

    public ByteLimiter getDownloadStore() {
        return downloadStore;
    }

    public ChunkFilterStub getDownloadDao() {
        return downloadDao;
    }

    public int getMaxConcurrentCount() {
        return maxConcurrentCount;
    }

    public DownloadConnector getMainHttpService() {
        return mainHttpService;
    }

    public ConnectionFactory getMainHttpClient() {
        return mainHttpClient;
    }

    public DownloadListProvider getDownloadConfig() {
        return downloadConfig;
    }

    public ExecutorService getCpuExecutor() {
        return cpuExecutor;
    }

    public ExecutorService getDefaultExecutor() {
        return defaultExecutor;
    }

    public ExecutorService getMixExecutor() {
        return mixExecutor;
    }

    public ExecutorService getSerialExecutor() {
        return serialExecutor;
    }

    public ExecutorService getCustomMixExecutor() {
        return customMixExecutor;
    }

    public ExecutorService getDbExecutor() {
        return dbExecutor;
    }

    public ExecutorService getChunkExecutor() {
        return chunkExecutor;
    }

    public ExecutorService getHttpExecutor() {
        return httpExecutor;
    }

    public List<ChunkHandler> getTaskListeners() {
        return taskListeners;
    }

    public ResourceInfoProvider getServiceStub() {
        return serviceStub;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public ConnectionCreator getRecordStore() {
        return recordStore;
    }

    public boolean isAutoStarted() {
        return autoStarted;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public ConfigProvider getConfigProvider() {
        return configProvider;
    }

    public HostResolver getDnsResolver() {
        return dnsResolver;
    }

    public ErrorHandler getNotificationRouter() {
        return notificationRouter;
    }

    public boolean isAutoBootEnabled() {
        return autoBootEnabled;
    }

    public StatsReporter getStatsReporter() {
        return statsReporter;
    }

    /** The ad chain's download filter and handler (RequestBuilderImpl). */
    public app.download.rule.setupBrightnessWindow.ChunkFilterStub chunkFilter;
    /**
     * Has a setter but no getter; readers use the public field.
     */
    public app.download.handler.DefaultDownloadHandler downloadHandler;

    /**
     * Returns app.download.rule.setupBrightnessWindow.ChunkFilterStub, a different type from the
     * imported setupBrightnessWindow.ChunkFilterStub of downloadDao. The full name is needed
     * because the import already takes the simple name.
     */
    public app.download.rule.setupBrightnessWindow.ChunkFilterStub getChunkFilter() {
        return chunkFilter;
    }

    /**
     * Returns this, as do setDownloadHandler and setDownloadConfig, so the three can be chained
     * before build().
     */
    public InitConfig setChunkFilter(app.download.rule.setupBrightnessWindow.ChunkFilterStub chunkFilter) {
        this.chunkFilter = chunkFilter;
        return this;
    }

    public InitConfig setDownloadHandler(app.download.handler.DefaultDownloadHandler downloadHandler) {
        this.downloadHandler = downloadHandler;
        return this;
    }

    /**
     * Fills the DownloadListProvider slot that getDownloadConfig reads back.
     */
    public InitConfig setDownloadConfig(DownloadListProvider downloadConfig) {
        this.downloadConfig = downloadConfig;
        return this;
    }

    /** Sets the downloader up with this config. */
    public DownloadManagerProxy build() {
        // The proxy receives this very object, with no copy made here.
        return new DownloadManagerProxy(this);
    }
}
