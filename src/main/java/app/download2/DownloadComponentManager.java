/*
 * Holds the download engine's process-wide setup and shared services as static fields. These are
 * filled by init or applyConfig from an InitConfig, or by the individual setters, and otherwise
 * created lazily with default implementations. HTTP requests go through getWithFallback and
 * downloadWithHost: each takes an ordered list of net libraries from getNetLibOrder, tries them in
 * turn and rethrows the last failure. Work is dispatched onto fixed thread pools sized from the
 * processor count, and caller-supplied executors take precedence over them. The sync, progress and
 * download-event listener lists are shared, and each is guarded by synchronizing on the list
 * itself. init takes effect only once per process, while initWithConfig reapplies a config without
 * that guard.
 */
package app.download2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.constants.d;
import com.ss.android.socialbase.downloader.downloader.DownloadReceiver;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.impls.DownloadHandleService;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.download.device.DeviceInfo;
import app.download.log.DownloadLogger;
import app.download.service.ServiceHub;
import app.settings.DownloadSettings;
import app.worker.NamedThreadFactory;
import download.util.DownloadUtils;

import app.network.download.Connection;
import app.network.download.ConnectionFactory;
import app.network.download.DownloadConnector;
import app.network.download.HostResolver;
import app.network.download.StreamConnection;

import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.ChunkHandler;
import setupBrightnessWindow.ConfigProvider;
import setupBrightnessWindow.DownloadEventListener;
import setupBrightnessWindow.ProgressListener;
import setupBrightnessWindow.SyncListener;

import showFloatMessage.DownloadNotifier;
import showFloatMessage.StatsReporter;
import showFloatMessage.EventLogger;

import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONObject;

public class DownloadComponentManager {

    /**
     * Shared event listeners. Adds and reads synchronize on this list, and getDownloadListeners
     * hands out this same instance rather than a copy.
     */
    public static volatile List<DownloadEventListener> downloadListeners = new ArrayList<>();
    public static volatile Context appContext;
    public static volatile ChunkFilterStub downloadDao;
    public static volatile ProgressProvider fileStore;
    public static volatile ConnectionCreator recordStore;
    public static volatile ErrorHandler notificationRouter;
    /**
     * Backs getCpuExecutor and, when no default executor is set, getDefaultExecutor. It is created
     * lazily or supplied through setCpuExecutor.
     */
    public static volatile ExecutorService cpuExecutor;

    /**
     * Recomputed by every setMainHttpService call, so it is true exactly when a main HTTP service
     * is held.
     */
    public static boolean hasHttpService = false;
    /**
     * Set by startMultiProcessService or by a config marked auto-started. init compares it before
     * and after applyConfig to detect the second case.
     */
    public static volatile boolean serviceStarted = false;
    public static volatile DownloadServiceProxy independentService;
    public static volatile TargetNameResolver connectionSwitcher;
    public static volatile DownloadServiceProxy taskScheduler;
    public static volatile OkHttpClient okHttpClient = null;
    public static volatile ConfigProvider progressCallback;
    public static volatile DownloadListProvider downloadConfig;
    public static volatile ServiceCreator independentServiceCreator;
    public static volatile ExecutorService serialExecutor;
    public static volatile ExecutorService defaultExecutor;
    public static volatile ExecutorService mixExecutor;
    public static volatile DownloadReceiver connectivityReceiver;
    public static volatile ExecutorService customMixExecutor;
    public static volatile ExecutorService chunkExecutor;
    public static volatile ResourceInfoProvider serviceStub;
    public static volatile ExecutorService dbExecutor;
    public static volatile ExecutorService httpExecutor;
    /**
     * Only a config can supply this resolver; getDnsResolver returns it as is, null included.
     * getSystemDns builds a separate resolver of its own.
     */
    public static volatile HostResolver dnsResolver;
    /**
     * Final list filled by addTaskListeners, which only accepts listeners while the list is empty.
     */
    public static final List<ChunkHandler> downloadTaskListeners = new ArrayList<>();
    /**
     * With 8 processors this is 9 threads; the mix and db pools reuse the same count.
     */
    public static final int cpuThreadCount = Runtime.getRuntime().availableProcessors() + 1;
    /**
     * With 8 processors this is 8 * 2 + 1 = 17 threads for the chunk pool.
     */
    public static final int chunkThreadCount = Runtime.getRuntime().availableProcessors() * 2 + 1;
    public static final int mixThreadCount = cpuThreadCount;
    public static final int dbThreadCount = mixThreadCount;
    /**
     * Tracks whether connectivityReceiver is currently registered with appContext, so registration
     * happens at most once until unregisterConnectivityReceiver resets it.
     */
    public static boolean receiverRegistered = false;
    /**
     * Default of 8192 bytes. applyConfig replaces it only with a config value above 1024.
     */
    public static int bufferSize = 8192;
    public static final List<SyncListener> syncListeners = new ArrayList<>();
    public static final List<ProgressListener> progressListeners = new ArrayList<>();
    public static EventCallback eventCallback;
    /**
     * Overwritten by every applyConfig call with a non-null config, since setAutoBootEnabled runs
     * there unconditionally.
     */
    public static boolean autoBootEnabled = true;
    /**
     * Zero until set. init clamps it so it ends up between 1 and cpuThreadCount.
     */
    public static int maxConcurrentCount;
    public static volatile app.download.engine.AbsDownloadEngine downloadQueue;
    public static EventLogger eventLogger;
    public static volatile DownloadDao cacheStore;
    public static volatile app.network.download.ConnectionFactory mainHttpClient;
    public static volatile DownloadConnector mainHttpService;
    public static volatile app.network.download.ConnectionFactory backupHttpClient;
    public static volatile DownloadConnector backupHttpService;
    public static volatile ByteLimiter downloadStore;
    /**
     * Stays 0 unless a config supplies a nonzero value.
     */
    public static int maxRetryCount;
    public static volatile StatsReporter statsReporter;
    /**
     * Used only as the fallback for the switch_not_auto_boot_service setting in
     * shouldSkipAutoBoot.
     */
    public static boolean notAutoBootService = false;
    /**
     * Set at the very end of init, so it becomes true only after a complete, non-throwing run.
     */
    public static volatile boolean componentInitialized = false;

    /**
     * Supplies the independent service's proxy, handle and download manager. Registering one is
     * what makes supportsMultiProcess return true, and both init and getIndependentService take
     * the proxy from it.
     */
    public interface ServiceCreator {
        interface ServiceCallback {
            void onDisconnected();
        }

        DownloadServiceProxy getServiceProxy();

        ServiceHandle createService(ServiceCallback callback);

        DownloadManager2 getDownloadManager();
    }


    /**
     * Double-checked lazy default: the volatile field is read without the lock, then re-checked
     * under the class lock so racing first callers create only one instance. The other lazy
     * getters below follow the same pattern.
     */
    public static ByteLimiter getDownloadStore() {
        if (downloadStore == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadStore == null) {
                    downloadStore = new app.download.engine.DefaultDownloadStore();
                }
            }
        }
        return downloadStore;
    }


    /**
     * Returns the live final list, not a copy.
     */
    public static List<ChunkHandler> getDownloadTaskListeners() {
        return downloadTaskListeners;
    }

    public static TargetNameResolver getConnectionSwitcher() {
        if (connectionSwitcher == null) {
            synchronized (DownloadComponentManager.class) {
                if (connectionSwitcher == null) {
                    connectionSwitcher = new app.download.engine.DefaultConnectionSwitcher();
                }
            }
        }

        return connectionSwitcher;
    }

    public static app.download.engine.AbsDownloadEngine getDownloadQueue() {
        if (downloadQueue == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadQueue == null) {
                    downloadQueue = new app.download.engine.DefaultDownloadEngine();
                }
            }
        }
        return downloadQueue;
    }

    public static int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * A brand that is already set is left untouched. The upper-case copy is refreshed together
     * with the brand so the two fields stay in step.
     */
    public static void initDeviceBrand() {
        // Falls back to a default brand when none has been set
        if (TextUtils.isEmpty(DeviceInfo.brand)) {
            DeviceInfo.brand = "oppo";
            DeviceInfo.brandUpperCase = DeviceInfo.brand.toUpperCase();
        }
    }

    @NonNull
    public static JSONObject getDeviceJson() {
        // Falls back to DeviceInfo.deviceJson when no provider is set or the provider returns
        // null. Otherwise the provider is asked a second time for the value returned.
        if (progressCallback == null || progressCallback.getConfigJson() == null) {
            return DeviceInfo.deviceJson;
        }

        return progressCallback.getConfigJson();

    }

    public static boolean isAutoBootEnabled() {
        return autoBootEnabled;
    }


    public synchronized static int getBufferSize() {
        return bufferSize;
    }


    public static ChunkFilterStub getDownloadDao() {
        return downloadDao;
    }

    public static ConnectionCreator getRecordStore() {
        if (recordStore == null) {
            synchronized (DownloadComponentManager.class) {
                if (recordStore == null) {
                    recordStore = new app.download.engine.DefaultRecordStore();
                }
            }
        }

        return recordStore;
    }

    public static ProgressProvider getDownloadFileStore() {
        if (fileStore == null) {
            synchronized (DownloadComponentManager.class) {
                if (fileStore == null) {
                    fileStore = new app.download.engine.DefaultFileStoreImpl();
                }
            }
        }

        return fileStore;
    }

    public synchronized static Context getAppContext() {
        return appContext;
    }

    /**
     * The lazy default is a no-op handler, so this getter does not return null once it finishes.
     */
    public static ErrorHandler getNotificationRouter() {
        if (notificationRouter == null) {
            synchronized (DownloadComponentManager.class) {
                if (notificationRouter == null) {
                    notificationRouter = new ErrorHandler.NoOpErrorHandler();
                }
            }
        }

        return notificationRouter;
    }


    public synchronized static boolean isHttpServiceAvailable() {
        return hasHttpService;
    }

    @NonNull
    public static EventLogger getEventLogger() {
        // This check is not locked, so two racing first calls may each build a no-op logger, and
        // the last write is kept. Because setEventLogger accepts null, a later call here restores
        // a no-op logger.
        if (eventLogger == null) {
            eventLogger = new EventLogger() {
                @Override
                public void logEvent(int level, String tag, JSONObject json) {

                }

                @Override
                public void logError(int level, String tag, JSONObject json) {

                }
            };
        }
        return eventLogger;
    }

    public static boolean isComponentInitialized() {
        return componentInitialized;
    }


    public static EventCallback getEventCallback() {
        return eventCallback;
    }

    /**
     * Multi-process support here means only that a ServiceCreator has been registered. The result
     * is also logged at debug level.
     */
    public static boolean supportsMultiProcess() {
        DownloadLogger.debug("wjd", "supportMultiProc::=" + (independentServiceCreator != null));
        return independentServiceCreator != null;
    }

    /**
     * Net type 0 gives the order {1, 0}: the main connection factory first, then the backup one,
     * with no event tracking.
     */
    public static Connection headRequest(String url, List<c> headers) throws Exception {
        return getWithFallback(url, headers, 0, false, null);
    }

    /**
     * One receiver instance is reused across calls. If appContext is still null, the registration
     * throws and the catch prints it. receiverRegistered then stays false, so a later call tries
     * again.
     */
    public static void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new DownloadReceiver();
        }

        if (receiverRegistered) {
            return;
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(connectivityReceiver, filter);
            receiverRegistered = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static ServiceCreator getServiceCreator() {
        return independentServiceCreator;
    }

    /**
     * A null info yields 0 without consulting the switcher.
     */
    public static int resolveSwitcherResult(DownloadInfo info) {
        if (info == null) {
            return 0;
        }
        return resolveConnectionSwitch(info.o0000ooO(), info.o0000O0());
    }

    /**
     * Delegates to the connection switcher's compareNames with the two strategy names in the order
     * given.
     */
    public static int resolveConnectionSwitch(String beforeStrategy, String afterStrategy) {
        TargetNameResolver switcher = getConnectionSwitcher();

        if (switcher == null) {
            return 0;
        }
        return switcher.compareNames(beforeStrategy, afterStrategy);
    }

    /**
     * netType 1 selects the main DownloadConnector and every other value the backup one; a missing
     * connector becomes BaseException code 1022. With trackEvent on, the finally block reports the
     * elapsed time, the response and any IOException as a "get" request, whether the call returned
     * or threw. A non-IO exception still gets reported, but with a null exception argument.
     */
    public static StreamConnection downloadWithHttpService(int method, String url, String hostIp,
                                                           List<c> headers, int netType, boolean trackEvent,
                                                           DownloadInfo downloadInfo)
            throws BaseException, IOException {

        DownloadConnector service;

        if (netType == 1) {
            service = getMainHttpService();
        } else {
            service = getBackupHttpService();
        }

        if (service == null) {
            throw new BaseException(1022, new IOException("httpService not exist, netLib = " + netType));
        }

        StreamConnection response = null;
        IOException ioException = null;

        long startTime = 0;

        try {
            if (trackEvent) {
                startTime = System.currentTimeMillis();
            }

            response = service.downloadWithConnection(method, url, headers);

            return response;

        } catch (IOException e) {
            ioException = e;
            throw e;
        } finally {
            if (trackEvent) {
                long duration = System.currentTimeMillis() - startTime;
                DownloadNotifier.reportRequest(response, url, hostIp, duration, "get", netType,
                        ioException, downloadInfo);
            }
        }
    }


    /**
     * Tries each net library from getNetLibOrder in sequence, and a null response moves on to the
     * next one just as an exception does. Only the last exception is rethrown; if every library
     * returned null without throwing, the result is null. Example: netType 3 tries netLib 0 (the
     * backup factory), then netLib 1 (the main factory).
     */
    public static Connection getWithFallback(String url, List<c> headers,
                                             int netType, boolean trackEvent, DownloadInfo downloadInfo) throws Exception {
        int[] order = getNetLibOrder(netType);
        Exception lastError = null;

        for (int netLib : order) {
            try {
                Connection response = headWithNetLib(url, headers, netLib, trackEvent, downloadInfo);
                if (response != null) {
                    return response;
                }
            } catch (Exception e) {
                lastError = e;
            }
        }

        if (lastError != null) {
            throw lastError;
        }

        return null;
    }

    /**
     * A non-empty hostIp appends a header carrying it and forces net type 1, whose order {0} uses
     * only the backup connector. When the caller passes a list, that header is added to the
     * caller's own list. Without hostIp and with useStrategy false, net type 2 limits the attempt
     * to the main connector. Otherwise the caller's netType picks the order.
     */
    public static StreamConnection downloadWithHost(boolean useStrategy, int method, String url, String hostIp,
                                                    List<c> headers, int netType, boolean trackEvent,
                                                    DownloadInfo downloadInfo) throws Exception {
        if (!TextUtils.isEmpty(hostIp)) {
            List<c> newHeaders = headers;
            if (newHeaders == null) {
                newHeaders = new ArrayList<>();
            }
            newHeaders.add(new c("ss_d_request_host_ip_114", hostIp));
            headers = newHeaders;
            netType = 1;
        } else if (!useStrategy) {
            netType = 2;
        }

        int[] order = getNetLibOrder(netType);
        Exception lastError = null;

        for (int netLib : order) {
            try {
                StreamConnection response = downloadWithHttpService(method, url, hostIp, headers, netLib,
                        trackEvent, downloadInfo);
                if (response != null) {
                    return response;
                }
            } catch (Exception e) {
                lastError = e;
                // A not-modified failure ends the loop at once instead of trying the next library.
                // This applies only when downloadInfo's o000Oo0O() is true and
                // DownloadUtils.hasNoRetryHeader accepts the headers.
                if (downloadInfo != null && downloadInfo.o000Oo0O() && DownloadUtils.isHttpNotModified(e)
                        && DownloadUtils.hasNoRetryHeader(headers)) {
                    DownloadLogger.warn("dcach::http exception 304, throw excepiton, not retry " + e);
                    throw e;
                }
            }
        }

        if (lastError != null) {
            throw lastError;
        }

        return null;
    }


    /**
     * Clears the flag after unregistering so registerConnectivityReceiver can register again
     * later. An exception from the platform call is printed and leaves the flag set.
     */
    public synchronized static void unregisterConnectivityReceiver() {
        try {
            if (receiverRegistered && connectivityReceiver != null && appContext != null) {
                appContext.unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Passes useOldServer straight through as the request method, with no host IP, net type 0, no
     * tracking and no DownloadInfo. So useStrategy true tries main then backup, and false tries
     * only main.
     */
    public static StreamConnection downloadWithoutHost(boolean useStrategy, int useOldServer,
                                                       String url, List<c> headers) throws Exception {

        return downloadWithHost(useStrategy, useOldServer, url, null, headers,
                0, false, null);
    }


    /**
     * Only the first non-null context is kept: its application context is stored and ServiceHub is
     * initialized with it. Later calls change nothing.
     */
    public synchronized static void initContext(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
            ServiceHub.getInstance().init(appContext);
        }
    }

    /**
     * Iterates under the list's lock and skips null entries. Statuses other than SYNC_START and
     * SYNC_SUCCESS reach no listener. After a SYNC_SUCCESS the list is emptied, so each listener
     * hears one success and must re-register to be told again.
     */
    public static void notifySyncStatus(d status) {
        synchronized (syncListeners) {
            for (SyncListener listener : syncListeners) {
                if (listener == null) {
                    continue;
                }
                if (status == d.SYNC_START) {
                    listener.onSyncStart();
                } else if (status == d.SYNC_SUCCESS) {
                    listener.onSyncSuccess();
                }
            }

            // Clear after successful sync
            if (status == d.SYNC_SUCCESS) {
                syncListeners.clear();
            }
        }
    }

    /**
     * As with the other store setters, a null argument is ignored. Once set, the store can only be
     * replaced, not cleared.
     */
    public static void setCacheStore(DownloadDao store) {
        if (store != null) {
            cacheStore = store;
        }
    }

    public static void setDownloadDao(ChunkFilterStub store) {
        if (store != null) {
            downloadDao = store;
        }
    }

    public static void setStatsReporter(StatsReporter reporter) {
        if (reporter != null) {
            statsReporter = reporter;
        }
    }

    /**
     * Unlike most setters this accepts null, after which getEventLogger builds a no-op logger
     * again.
     */
    public static void setEventLogger(EventLogger logger) {
        eventLogger = logger;
    }

    /**
     * Each call also reloads the global settings, so that reload runs with this provider already
     * assigned.
     */
    public static void setConfigProvider(ConfigProvider provider) {
        progressCallback = provider;
        DownloadSettings.loadGlobalSettings();
    }

    /**
     * Null is ignored, but duplicates are not checked, unlike addSyncListener.
     */
    public static void addDownloadListener(DownloadEventListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (downloadListeners) {
            downloadListeners.add(listener);
        }
    }

    public static volatile DownloadSyncCallback syncCallback;

    public static void setSyncListener(DownloadSyncCallback callback) {
        syncCallback = callback;
    }

    /**
     * Null and already-present listeners are ignored, so each listener appears at most once.
     */
    public static void addSyncListener(SyncListener listener) {
        synchronized (syncListeners) {
            if (listener != null && !syncListeners.contains(listener)) {
                syncListeners.add(listener);
            }
        }
    }

    public static void setIndependentServiceCreator(final ServiceCreator creator) {
        DownloadLogger.debug("wjd", "setIndependentServiceCreator::creator=" + creator);
        independentServiceCreator = creator;
    }

    /**
     * Holds the class lock for the whole run, and a second call after success only logs.
     * applyConfig copies the config first; then each core component still null gets its default.
     * maxConcurrentCount is clamped: 0 or 20 becomes 9 when cpuThreadCount is 9.
     */
    public synchronized static void init(InitConfig config) {
        if (componentInitialized) {
            DownloadLogger.info("DownloadComponentManager", "component has init");
            return;
        }

        // Captured before applyConfig so the branch below can tell whether the config itself just
        // marked the service as started.
        boolean isAutoStarted = serviceStarted;

        applyConfig(config);

        if (cacheStore == null) {
            cacheStore = new app.download.engine.DefaultDownloadCache();
        }

        if (taskScheduler == null) {
            taskScheduler = new app.download.engine.DefaultTaskScheduler();
        }

        // The proxy is fetched here only when a creator is already registered, so
        // setIndependentServiceCreator has to run before init for this to happen.
        if (independentService == null && independentServiceCreator != null) {
            independentService = independentServiceCreator.getServiceProxy();
        }

        if (connectionSwitcher == null) {
            connectionSwitcher = new app.download.engine.DefaultConnectionSwitcher();
        }

        if (downloadQueue == null) {
            downloadQueue = new app.download.engine.DefaultDownloadEngine();
        }

        if (downloadStore == null) {
            downloadStore = new app.download.engine.DefaultDownloadStore();
        }

        if (recordStore == null) {
            recordStore = new app.download.engine.DefaultRecordStore();
        }

        if (fileStore == null) {
            fileStore = new app.download.engine.DefaultFileStoreImpl();
        }

        if (maxConcurrentCount <= 0 || maxConcurrentCount > cpuThreadCount) {
            maxConcurrentCount = cpuThreadCount;
        }

        registerConnectivityReceiver();

        // If the config newly marked the service started and this is not the main process,
        // BookIdeaData.getInstance(true).start() runs instead of resuming tasks. Otherwise
        // unfinished tasks are resumed: on the default executor when async mode is on, or on the
        // calling thread while the class lock is held.
        if (serviceStarted && !isAutoStarted && !DownloadUtils.isMainProcess()) {
            app.download.engine.BookIdeaData.getInstance(true).start();
        } else if (DownloadUtils.isAsyncEnabled()) {
            ExecutorService default1 = getDefaultExecutor();

            if (default1 != null) {
                default1.execute(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getAppContext();

                        if (context != null) {
                            DownloadUtils.resumeUnfinishedTasks(context);
                        }
                    }
                });
            }
        } else {
            Context context = getAppContext();

            if (context != null) {
                DownloadUtils.resumeUnfinishedTasks(context);
            }
        }


        // If any earlier step throws, componentInitialized stays false, so a later init call
        // repeats the whole sequence.
        initDeviceBrand();
        componentInitialized = true;
    }

    public static void setRecordStore(ConnectionCreator store) {
        if (store != null) {
            recordStore = store;
        }
    }


    public static void setDownloadStore(ByteLimiter store) {
        if (store != null) {
            downloadStore = store;
        }
    }


    public static void notifyProgressStart(app.download.task.DownloadTask task, int status) {
        synchronized (progressListeners) {
            for (ProgressListener listener : progressListeners) {
                if (listener != null) {
                    listener.onProgressStart(task, status);
                }
            }
        }
    }

    /**
     * Only the default cache implementation is told of the change; a custom DownloadDao is not
     * notified.
     */
    public synchronized static void setDownloadConfig(DownloadListProvider config) {
        if (config != null) {
            downloadConfig = config;
            if (cacheStore instanceof app.download.engine.DefaultDownloadCache) {
                ((app.download.engine.DefaultDownloadCache) cacheStore).onDownloadConfigChanged();
            }
        }
    }


    public static void setConnectionSwitcher(TargetNameResolver switcher) {
        if (switcher != null) {
            connectionSwitcher = switcher;
        }
    }

    /**
     * hasHttpService is recomputed even for a null argument, so it keeps mirroring whether a main
     * service is held.
     */
    public static void setMainHttpService(DownloadConnector service) {
        if (service != null) {
            mainHttpService = service;
        }

        hasHttpService = mainHttpService != null;
    }


    /**
     * Passes false, so the runnable is always queued on the default executor and never run inline.
     */
    public static void executeTask(Runnable runnable) {
        executeOnDefaultPool(runnable, false);
    }

    /**
     * With allowAsync true and async mode off, the runnable runs at once on the calling thread; in
     * every other case it is queued on the CPU pool. Null runnables are dropped.
     */
    public static void executeWithPool(Runnable runnable, boolean allowAsync) {
        if (runnable == null) {
            return;
        }

        if (allowAsync && !DownloadUtils.isAsyncEnabled()) {
            runnable.run();
        } else {
            getCpuExecutor().execute(runnable);
        }
    }

    /**
     * Listeners are accepted only while the list is empty, so the first non-empty batch wins and
     * later batches are ignored.
     */
    public static void addTaskListeners(List<ChunkHandler> listeners) {
        if (downloadTaskListeners.isEmpty()) {
            synchronized (downloadTaskListeners) {
                downloadTaskListeners.addAll(listeners);
            }
        }
    }


    public static void setChunkExecutor(ExecutorService executor) {
        if (executor != null) {
            chunkExecutor = executor;
        }
    }

    public static void setNotAutoBootService(boolean notAuto) {
        notAutoBootService = notAuto;
    }

    // Order in which the net libraries are tried for the requested net type
    public static int[] getNetLibOrder(int netType) {
        // netLib 1 selects the main service or client and 0 the backup one. So type 1 uses only
        // the backup, type 2 only the main, type 3 backup then main, and any other value,
        // including 0, main then backup.
        switch (netType) {
            case 1:
                return new int[]{0};
            case 2:
                return new int[]{1};
            case 3:
                return new int[]{0, 1};
            default:
                return new int[]{1, 0};
        }
    }


    /**
     * Works like downloadWithHttpService but with connection factories. netLib 1 picks the main
     * ConnectionFactory and anything else the backup; a missing factory raises BaseException 1022.
     * Tracked calls are reported as "head" with no host IP.
     */
    public static Connection headWithNetLib(String url, List<c> headers,
                                            int netLib, boolean trackEvent, DownloadInfo downloadInfo)
            throws BaseException, IOException {

        ConnectionFactory factory;

        if (netLib == 1) {
            factory = getMainHttpClient();
        } else {
            factory = getBackupHttpClient();
        }

        if (factory == null) {
            throw new BaseException(1022, new IOException("httpService not exist, netLib = " + netLib));
        }

        Connection response = null;
        IOException ioException = null;

        long startTime = 0;

        try {
            if (trackEvent) {
                startTime = System.currentTimeMillis();
            }

            response = factory.createConnection(url, headers);

            return response;
        } catch (IOException e) {
            ioException = e;
            throw e;
        } finally {
            if (trackEvent) {
                long duration = System.currentTimeMillis() - startTime;

                DownloadNotifier.reportRequest(response, url, null, duration, "head", netLib,
                        ioException, downloadInfo);
            }
        }
    }

    /**
     * serviceStarted is set before the start attempt so repeated calls return early, and reset on
     * any failure so a later call can retry. Outside the main process, the BookIdeaData instance
     * is also started here.
     */
    public synchronized static void startMultiProcessService() {
        if (serviceStarted) {
            return;
        }

        serviceStarted = true;

        try {
            Intent intent = new Intent(getAppContext(), DownloadHandleService.class);
            intent.setAction("com.ss.android.downloader.action.MULTI_PROCESS_NOTIFY");
            getAppContext().startService(intent);

            if (!DownloadUtils.isMainProcess()) {
                app.download.engine.BookIdeaData.getInstance(true).start();
            }
        } catch (Throwable throwable) {
            serviceStarted = false;
            throwable.printStackTrace();
        }
    }

    /**
     * Non-positive values are ignored; the upper bound is applied only by init.
     */
    public static void setMaxConcurrentCount(int maxConcurrent) {
        if (maxConcurrent > 0) {
            maxConcurrentCount = maxConcurrent;
        }
    }

    /**
     * Removal is a no-op for null or absent listeners.
     */
    public static void removeSyncListener(SyncListener listener) {
        synchronized (syncListeners) {
            if (listener != null && syncListeners.contains(listener)) {
                syncListeners.remove(listener);
            }
        }
    }


    public static void notifyProgressEnd(app.download.task.DownloadTask task, int status) {
        synchronized (progressListeners) {
            for (ProgressListener listener : progressListeners) {
                if (listener != null) {
                    listener.onProgressEnd(task, status);
                }
            }
        }
    }

    /**
     * Applies a config without init's once-only guard, default filling, receiver registration or
     * task resume, and does not set componentInitialized.
     */
    public synchronized static void initWithConfig(InitConfig config) {
        applyConfig(config);
    }


    /**
     * Runs inline on the caller's thread when async mode is off; otherwise the runnable is queued
     * on the db pool.
     */
    public static void executeOnDbPool(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        if (!DownloadUtils.isAsyncEnabled()) {
            runnable.run();
        } else {
            getDbExecutor().execute(runnable);
        }
    }

    /**
     * Same inline-or-queue rule as executeWithPool, but the queued case uses getDefaultExecutor.
     */
    public static void executeOnDefaultPool(Runnable runnable, boolean allowAsync) {
        if (runnable == null) {
            return;
        }

        if (allowAsync && !DownloadUtils.isAsyncEnabled()) {
            runnable.run();
        } else {
            getDefaultExecutor().execute(runnable);
        }
    }


    public static DownloadServiceProxy getTaskScheduler() {
        if (taskScheduler == null) {
            synchronized (DownloadComponentManager.class) {
                if (taskScheduler == null) {
                    taskScheduler = new app.download.engine.DefaultTaskScheduler();
                }
            }
        }

        return taskScheduler;
    }

    /**
     * Fixed pool of mixThreadCount threads with an unbounded queue, so extra tasks wait rather
     * than being rejected. The core-thread timeout lets idle threads end after 15 seconds. The
     * pool is stored in the volatile field only after it is fully configured.
     */
    public static ExecutorService getMixExecutor() {
        if (mixExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (mixExecutor == null) {
                    ThreadPoolExecutor mixExecutor1 = new ThreadPoolExecutor(mixThreadCount, mixThreadCount, 15, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("DownloadThreadPool-mix-fixed", true));

                    try {
                        mixExecutor1.allowCoreThreadTimeOut(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    mixExecutor = mixExecutor1;
                }
            }
        }

        return mixExecutor;
    }


    /**
     * A custom default executor takes precedence; otherwise work shares the CPU pool.
     */
    public static ExecutorService getDefaultExecutor() {
        return defaultExecutor != null ? defaultExecutor : getCpuExecutor();
    }

    /**
     * Without a custom serial executor this falls back to the mix pool, which by default runs
     * mixThreadCount threads.
     */
    public static ExecutorService getSerialExecutor() {
        return serialExecutor != null ? serialExecutor : getMixExecutor();
    }

    public static ExecutorService getCustomMixExecutor() {
        return customMixExecutor != null ? customMixExecutor : getMixExecutor();
    }

    /**
     * Same fixed-pool setup as the mix pool, sized by dbThreadCount.
     */
    public static ExecutorService getDbExecutor() {
        if (dbExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (dbExecutor == null) {
                    ThreadPoolExecutor dbExecutor1 = new ThreadPoolExecutor(dbThreadCount, dbThreadCount, 15, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("DownloadThreadPool-db-fixed", true));

                    try {
                        dbExecutor1.allowCoreThreadTimeOut(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    dbExecutor = dbExecutor1;
                }
            }
        }

        return dbExecutor;
    }


    /**
     * Same fixed-pool setup, sized by chunkThreadCount (2 * processors + 1).
     */
    public static ExecutorService getChunkExecutor() {
        if (chunkExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (chunkExecutor == null) {
                    ThreadPoolExecutor chunkExecutor1 = new ThreadPoolExecutor(chunkThreadCount, chunkThreadCount, 15, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("DownloadThreadPool-chunk-fixed", true));

                    try {
                        chunkExecutor1.allowCoreThreadTimeOut(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    chunkExecutor = chunkExecutor1;
                }
            }
        }

        return chunkExecutor;
    }


    /**
     * The client is built once and cached, so httpExecutor must be set before the first call for
     * the client's dispatcher to use it.
     */
    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            synchronized (DownloadComponentManager.class) {
                if (okHttpClient == null) {
                    okHttpClient = createOkHttpBuilder().build();
                }
            }
        }

        return okHttpClient;
    }

    /**
     * Each call returns a fresh builder with 30-second connect, read and write timeouts, retry on
     * connection failure, redirects followed and HTTP/1.1 as the only protocol.
     */
    public static OkHttpClient.Builder createOkHttpBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1));

        if (httpExecutor != null) {
            builder.dispatcher(new Dispatcher(httpExecutor));
        }

        return builder;
    }

    public static HostResolver getDnsResolver() {
        return dnsResolver;
    }

    public synchronized static DownloadListProvider getDownloadConfig() {
        return downloadConfig;
    }

    public static DownloadDao getCacheStore() {
        if (cacheStore == null) {
            synchronized (DownloadComponentManager.class) {
                if (cacheStore == null) {
                    cacheStore = new app.download.engine.DefaultDownloadCache();
                }
            }
        }
        return cacheStore;
    }

    /**
     * Needs independentServiceCreator registered before the first call that finds the proxy unset,
     * since the proxy comes from that creator.
     */
    public static DownloadServiceProxy getIndependentService() {
        if (independentService == null) {
            synchronized (DownloadComponentManager.class) {
                if (independentService == null) {
                    independentService = independentServiceCreator.getServiceProxy();
                }
            }
        }

        return independentService;
    }

    public static volatile HostResolver systemDns;

    /**
     * Lazily wraps OkHttp's system DNS lookup as a HostResolver. Unlike getDnsResolver, this
     * returns a resolver even when no config supplied one.
     */
    public static HostResolver getSystemDns() {
        if (systemDns == null) {
            synchronized (DownloadComponentManager.class) {
                if (systemDns == null) {
                    systemDns = new HostResolver() {
                        @Override
                        public List<InetAddress> resolve(String hostname) throws UnknownHostException {
                            return Dns.SYSTEM.lookup(hostname);
                        }
                    };
                }
            }
        }

        return systemDns;
    }


    /**
     * Same fixed-pool setup as the others, sized by cpuThreadCount; it also backs
     * getDefaultExecutor and executeWithPool.
     */
    public static ExecutorService getCpuExecutor() {
        if (cpuExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (cpuExecutor == null) {
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuThreadCount, cpuThreadCount, 15, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("DownloadThreadPool-cpu-fixed", true));

                    try {
                        executor.allowCoreThreadTimeOut(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    cpuExecutor = executor;
                }
            }
        }

        return cpuExecutor;
    }

    public static void setMainHttpClient(ConnectionFactory client) {
        if (client != null) {
            mainHttpClient = client;
        }
    }

    /**
     * Copies each non-null or nonzero config value through its setter, in this order. Values
     * absent from the config leave the current ones in place, and a null config does nothing.
     */
    public static void applyConfig(InitConfig config) {
        if (config != null) {
            if (config.getContext() != null) {
                initContext(config.getContext());
            }

            if (config.getCacheStore() != null) {
                setCacheStore(config.getCacheStore());
            }

            if (config.getConnectionSwitcher() != null) {
                setConnectionSwitcher(config.getConnectionSwitcher());
            }

            if (config.getDownloadStore() != null) {
                setDownloadStore(config.getDownloadStore());
            }

            if (config.getDownloadDao() != null) {
                setDownloadDao(config.getDownloadDao());
            }

            // A negative count passes this check, but setMaxConcurrentCount then ignores it.
            if (config.getMaxConcurrentCount() != 0) {
                setMaxConcurrentCount(config.getMaxConcurrentCount());
            }

            if (config.getMainHttpService() != null) {
                setMainHttpService(config.getMainHttpService());
            }

            if (config.getMainHttpClient() != null) {
                setMainHttpClient(config.getMainHttpClient());
            }

            if (config.getDownloadConfig() != null) {
                setDownloadConfig(config.getDownloadConfig());
            }


            if (config.getCpuExecutor() != null) {
                setCpuExecutor(config.getCpuExecutor());
            }

            if (config.getDefaultExecutor() != null) {
                setDefaultExecutor(config.getDefaultExecutor());
            }

            if (config.getMixExecutor() != null) {
                setMixExecutor(config.getMixExecutor());
            }

            if (config.getSerialExecutor() != null) {
                setSerialExecutor(config.getSerialExecutor());
            }

            if (config.getCustomMixExecutor() != null) {
                setCustomMixExecutor(config.getCustomMixExecutor());
            }


            if (config.getDbExecutor() != null) {
                setDbExecutor(config.getDbExecutor());
            }

            if (config.getChunkExecutor() != null) {
                setChunkExecutor(config.getChunkExecutor());
            }

            if (config.getHttpExecutor() != null) {
                setHttpExecutor(config.getHttpExecutor());
            }

            // The config's task listener list has to be non-null here, since isEmpty is called on
            // it directly.
            if (!config.getTaskListeners().isEmpty()) {
                addTaskListeners(config.getTaskListeners());
            }

            if (config.getServiceStub() != null) {
                serviceStub = config.getServiceStub();
            }

            // Only sizes above 1024 are taken: a config value of 512 leaves the default 8192 in
            // place.
            if (config.getBufferSize() > 1024) {
                bufferSize = config.getBufferSize();
            }

            if (config.getRecordStore() != null) {
                setRecordStore(config.getRecordStore());
            }

            // This can only turn serviceStarted on; a config that is not auto-started leaves an
            // earlier true value alone.
            if (config.isAutoStarted()) {
                serviceStarted = true;
            }

            if (config.getMaxRetryCount() != 0) {
                maxRetryCount = config.getMaxRetryCount();
            }

            if (config.getConfigProvider() != null) {
                setConfigProvider(config.getConfigProvider());
            }

            if (config.getDnsResolver() != null) {
                dnsResolver = config.getDnsResolver();
            }

            // A router overrides the main service and client set earlier in this method. When it
            // reports enabled they come from the router; otherwise they become the lazily built
            // backup instances, so both net libraries then point at the same objects.
            if (config.getNotificationRouter() != null) {
                notificationRouter = config.getNotificationRouter();
                if (notificationRouter.isEnabled()) {
                    setMainHttpService(notificationRouter.getNetworkInfo());
                    setMainHttpClient(notificationRouter.getStorageInfo());
                } else {
                    setMainHttpService(getBackupHttpService());
                    setMainHttpClient(getBackupHttpClient());
                }
            }

            // Applied unconditionally, so every non-null config resets autoBootEnabled to its own
            // flag.
            setAutoBootEnabled(config.isAutoBootEnabled());
            if (config.getStatsReporter() != null) {
                setStatsReporter(config.getStatsReporter());

            }

        }
    }

    public static void setCpuExecutor(ExecutorService executor) {
        if (executor != null) {
            cpuExecutor = executor;
        }
    }

    public synchronized static boolean isServiceStarted() {
        return serviceStarted;
    }

    public static DownloadConnector getMainHttpService() {
        return mainHttpService;
    }

    public static ConnectionFactory getMainHttpClient() {
        return mainHttpClient;
    }

    public static void setMixExecutor(ExecutorService executor) {
        if (executor != null) {
            mixExecutor = executor;
        }
    }

    public static void setDefaultExecutor(ExecutorService executor) {
        if (executor != null) {
            defaultExecutor = executor;
        }
    }

    public synchronized static ResourceInfoProvider getServiceStub() {
        return serviceStub;
    }

    /**
     * Lazily creates OkHttpHeadFetcher as the backup factory; net library 0 uses it, and
     * applyConfig may also install it as the main one.
     */
    public static app.network.download.ConnectionFactory getBackupHttpClient() {
        if (backupHttpClient == null) {
            synchronized (DownloadComponentManager.class) {
                if (backupHttpClient == null) {
                    backupHttpClient = new app.download.engine.OkHttpHeadFetcher();
                }
            }
        }
        return backupHttpClient;
    }

    public static app.network.download.DownloadConnector getBackupHttpService() {
        if (backupHttpService == null) {
            synchronized (DownloadComponentManager.class) {
                if (backupHttpService == null) {
                    backupHttpService = new app.download.engine.DefaultMainHttpService();
                }
            }
        }

        return backupHttpService;
    }


    public static void setDbExecutor(ExecutorService executor) {
        if (executor != null) {
            dbExecutor = executor;
        }
    }

    public static void setHttpExecutor(ExecutorService executor) {
        if (executor != null) {
            httpExecutor = executor;
        }
    }

    public static void setSerialExecutor(ExecutorService executor) {
        if (executor != null) {
            serialExecutor = executor;
        }
    }

    public static StatsReporter getStatsReporter() {
        return statsReporter;
    }

    public static void setCustomMixExecutor(ExecutorService executor) {
        if (executor != null) {
            customMixExecutor = executor;
        }
    }

    /**
     * Returns the shared list itself. The lock covers only the read of the reference, so a caller
     * iterating the list has to synchronize on it to stay consistent with addDownloadListener.
     */
    public static List<DownloadEventListener> getDownloadListeners() {
        synchronized (downloadListeners) {
            return downloadListeners;
        }
    }

    /**
     * The switch_not_auto_boot_service setting decides when it is present. notAutoBootService
     * supplies only the default of 1 or 0, and any value above zero means skip.
     */
    public static boolean shouldSkipAutoBoot() {
        return DownloadSettings.getEmpty().getInt("switch_not_auto_boot_service",
                notAutoBootService ? 1 : 0) > 0;
    }

    public static void setAutoBootEnabled(boolean autoBootEnabled) {
        DownloadComponentManager.autoBootEnabled = autoBootEnabled;
    }

    /** Other processes tell the download service of a routed id only when there is one. */
    public static boolean skipProcessNotify() {
        // True whenever no ServiceCreator is registered.
        return !supportsMultiProcess();
    }

    public static void setEventCallback(EventCallback callback) {
        eventCallback = callback;
    }
}
