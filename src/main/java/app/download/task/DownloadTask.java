/*
 * Collects the settings for one download and starts it. Option setters stage values on infoBuilder
 * and return this for chaining, while handler fields hold callback objects that the download code
 * reads back through getters. startDownload turns infoBuilder into downloadInfo, reconciles it
 * with any record stored in the cache store under the same id, and passes the task to
 * DownloadManager; postTaskId does the same on a worker thread. DownloadConfigListener objects
 * live in three keyed groups, each a SparseArray locked on itself. listenerMap holds the latest
 * listener per group, and groupByKey maps keys back to groups so that removal by key can also
 * clear that record.
 */
package app.download.task;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.f;
import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.c;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import setupBrightnessWindow.ErrorHandler;
import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.FailureHandler;
import setupBrightnessWindow.ChunkHandler;
import setupBrightnessWindow.BinaryCheck;
import setupBrightnessWindow.HeaderProvider;
import setupBrightnessWindow.JsonSink;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.BooleanCheck;
import setupBrightnessWindow.DownloadConfigListener;

import app.download2.DownloadManager;
import app.download2.DownloadComponentManager;
import app.download2.ConnectionCreator;
import app.download2.ByteLimiter;
import app.download2.ProgressProvider;
import app.download2.IntCallback;

import app.worker.WorkerExecutor;
import app.download.log.DownloadLogger;
import showFloatMessage.DownloadNotifier;

import org.json.JSONObject;

/**
 * 下载任务的配置项.
 *
 * <p>集合了各项开关和接口, 用于生成DownloadInfo(下载任务信息)并启动下载, 同时按组别(main/sub/notification)管理listener
 */
public class DownloadTask {

    /*
     * 存放各组最后设置的 listener 的 Map
     */
    public final Map<g, DownloadConfigListener> listenerMap = new ConcurrentHashMap<>();
    /*
     * key：listener对应的id value：所属的listener 组别
     */
    public final SparseArray<g> groupByKey = new SparseArray<>();

    /*
     * 是否被暂停
     */
    public boolean paused = false;
    /**
     * Identity returned by getTaskKey; it stays 0 until setTaskKey or resolveTaskKey assigns it.
     */
    public int taskKey;
    /**
     * Read back only through needDelayStart.
     */
    public boolean processSwitched;
    public BinaryCheck speedLimiter;
    /**
     * startDownload may replace this through applyChunkCounter, so a value set beforehand does not
     * always survive the start.
     */
    public ByteLimiter chunkCounter;
    /**
     * Chunk handlers kept in insertion order without duplicates; every access in this class locks
     * the list itself.
     */
    public final List<ChunkHandler> listeners = new ArrayList<>();
    public ErrorHandler errorHandler;

    public ConnectionCreator statusListener;

    public ChunkFilterStub networkFactory;
    public ProgressProvider eventListener;
    public JsonSink threadPoolProvider;

    /**
     * 开关配置
     */
    public boolean enabled = true;

    /**
     * Staging area for the info options. startDownload reads it to produce downloadInfo, so the
     * option setters matter only when called before that.
     */
    public DownloadInfo.OooO0O0_2 infoBuilder;
    public FailureHandler retryPolicy;

    /**
     * 任务信息
     */
    public DownloadInfo downloadInfo;

    public DownloadMonitor fileNamer;

    public HeaderProvider headerProvider;
    public BooleanCheck notifier;
    /*
     * main组的Listeners
     */
    public final SparseArray<DownloadConfigListener> mainListeners;

    /**
     * sub组的Listeners
     */
    public final SparseArray<DownloadConfigListener> subListeners;

    /**
     * notification组的Listeners
     */
    public final SparseArray<DownloadConfigListener> notificationListeners;

    /**
     * All three group arrays are created here and are final, so getGroupListeners never returns
     * null for MAIN, SUB or NOTIFICATION.
     */
    public DownloadTask() {
        this.infoBuilder = new DownloadInfo.OooO0O0_2();
        this.mainListeners = new SparseArray();
        this.subListeners = new SparseArray();
        this.notificationListeners = new SparseArray();
    }

    public DownloadTask(DownloadInfo info) {
        this();
        // Kept only until startDownload assigns a newly built DownloadInfo over it; until then
        // getTaskId and isRunning answer from this object.
        this.downloadInfo = info;
    }

    /**
     * 把from中的Listeners复制到to中
     */
    private void copyListeners(SparseArray<DownloadConfigListener> from, SparseArray<DownloadConfigListener> to) {
        // Either side being null makes this a no-op. Entries are put key by key, so keys already
        // in to are overwritten, other keys stay, and null values are copied as they are. Callers
        // hold the lock of to.
        if (from == null || to == null) {
            return;
        }
        int size = from.size();
        for (int i = 0; i < size; i++) {
            int key = from.keyAt(i);
            DownloadConfigListener downloadConfigModel = from.get(key);
            to.put(key, downloadConfigModel);
        }
    }

    /**
     * 通知组内listener执行一次回调
     *
     * @param group 组内
     */
    private void notifyGroupListeners(g group) {
        // Hands every non-null listener of the group to DownloadManager under this task's id, with
        // false as the last argument. The group lock is held throughout, so concurrent puts into
        // the group wait until all are passed. The id comes from getTaskId, which is 0 while
        // downloadInfo is null.
        SparseArray<DownloadConfigListener> downloadConfigModelSparseArray = getGroupListeners(group);

        synchronized (downloadConfigModelSparseArray) {
            for (int i = 0; i < downloadConfigModelSparseArray.size(); i++) {
                int listenerKey = downloadConfigModelSparseArray.keyAt(i);
                DownloadConfigListener download = downloadConfigModelSparseArray.get(listenerKey);
                if (download != null) {
                    DownloadManager.getInstance().setDownloadCallbackOnly(getTaskId(), download, group, false);
                }
            }

        }
    }

    /**
     * 替换组内listener
     */
    private void replaceListeners(SparseArray<DownloadConfigListener> listeners, SparseArray<DownloadConfigListener> replaceListeners) {
        // Clears first, then copies, so the group ends up holding exactly the non-null entries of
        // the replacement; null values are dropped. Callers hold the lock of listeners.
        listeners.clear();
        int size = replaceListeners.size();
        for (int i = 0; i < size; i++) {
            int key = replaceListeners.keyAt(i);
            DownloadConfigListener value = replaceListeners.get(key);
            if (value != null) {
                listeners.put(key, value);
            }
        }
    }

    private void applyChunkCounter() {
        // Reads downloadInfo, so this must run after startDownload has built it. When the value is
        // positive, any counter installed with setChunkCounter is replaced by one that answers 1
        // for every byte count.
        if (downloadInfo.o0000o0o() > 0L) {
            setChunkCounter(new ByteLimiter() {
                @Override
                public int computeBufferSize(long bytes) {
                    return 1;
                }
            });
        }
    }

    private void removeListeners(SparseArray<DownloadConfigListener> originList, SparseArray<DownloadConfigListener> removeListeners) {
        // Removes by key only: an entry is dropped when its key appears in removeListeners,
        // whatever listener it holds.
        if (originList == null || removeListeners == null) {
            return;
        }
        int size1 = removeListeners.size();
        for (int i = 0; i < size1; i++) {
            originList.remove(removeListeners.keyAt(i));
        }
    }

    public DownloadTask setForceRedownload(boolean force) {
        // Like the other infoBuilder setters, the value is passed on unchecked and is read when
        // startDownload builds the DownloadInfo.
        this.infoBuilder.OooooOo(force);
        return this;
    }

    public DownloadTask addChunkHandler(ChunkHandler listener) {
        synchronized (this.listeners) {
            // Null is ignored, and a handler already present by equals is not added again, so
            // adding the same handler twice keeps one entry.
            if (listener != null) {
                if (!this.listeners.contains(listener)) {
                    this.listeners.add(listener);
                }
            }
            return this;
        }
    }

    /**
     * 把Listener放入对应组别
     *
     * @param taskId   下载的taskId
     * @param listener listener
     * @param group    组别
     * @param overide  是否覆盖该组记录的listener
     */
    public void putTaskHandle(int taskId, DownloadConfigListener listener, g group, boolean overide) {
        // A null listener changes nothing. With override set, the listener becomes the group's
        // latest record in listenerMap and taskId is mapped to the group before the group array
        // itself is updated; for a group value outside the three, only that record is written. The
        // array entry under taskId replaces any listener already stored there.
        if (listener == null) {
            return;
        }
        // 覆盖时记录为该组最后设置的listener
        if (overide) {
            if (listenerMap != null) {
                listenerMap.put(group, listener);
                synchronized (groupByKey) {
                    groupByKey.put(taskId, group);
                }
            }
        }
        SparseArray sparseArray = getGroupListeners(group);
        if (sparseArray == null) {
            return;
        }
        synchronized (sparseArray) {
            sparseArray.put(taskId, listener);
        }
    }

    /**
     * 这个task相同任务在tryDowning
     */
    public void reportSameTaskRunning() {
        // Both the main and sub groups are handed to DownloadManager under this task's id; the
        // notification group is not. The error raised afterwards carries code 1003 and is passed
        // together with threadPoolProvider, which is null if it was never set.
        DownloadLogger.log(DownloadTask.class.getSimpleName(), "same task just tryDownloading, " +
                "so add listener in last task instead of tryDownload");

        if (downloadInfo != null && !downloadInfo.o000O00()) {
            downloadInfo.o00O00OO(true);
        }
        notifyGroupListeners(g.MAIN);
        notifyGroupListeners(g.SUB);
        //通知已经加到另一个相同任务的task中了
        BaseException baseException = new BaseException(1003,
                "has another same task, add Listener to old task");
        DownloadNotifier.notifyException(threadPoolProvider, downloadInfo, baseException, 0);

    }

    public DownloadTask setAllowFallback(boolean allowFallback) {
        this.infoBuilder.o000000o(allowFallback);
        return this;
    }

    /**
     * 在工作线程启动下载, 并把得到的taskId回调给cb
     *
     * @param cb 获取taskId的callback
     */
    public void postTaskId(final IntCallback cb) {
        // startDownload runs on the executor instead of the calling thread. cb is then called on
        // that same worker thread with the id, which is 0 when no DownloadInfo was produced. A
        // null cb still starts the download.
        WorkerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int downloadId = startDownload();
                if (cb != null) {
                    cb.onResult(downloadId);
                }
            }
        });
    }

    /**
     * 依据main组(其次sub组)的listener计算 taskKey
     *
     * @return taskKey
     */
    public synchronized int resolveTaskKey() {
        // Takes the hash code of the latest main listener, or of the latest sub listener when no
        // main record exists; with neither, taskKey keeps its earlier value. Example: no main
        // record and a sub listener whose hashCode is 42 gives taskKey 42. This method is
        // synchronized on this, unlike setTaskKey.
        DownloadConfigListener downloadConfigModel = getListenerByGroup(g.MAIN);
        if (downloadConfigModel == null) {
            downloadConfigModel = getListenerByGroup(g.SUB);
        }
        if (downloadConfigModel != null) {
            taskKey = downloadConfigModel.hashCode();
        }
        return taskKey;
    }

    public DownloadTask setAllowBackup(boolean enabled) {
        // Sets the enabled field that isEnabled returns; it is not an infoBuilder option.
        this.enabled = enabled;
        return this;
    }

    /**
     * @param chunkCount 下载的线程数
     */
    public DownloadTask setChunkCount(int chunkCount) {
        // No range check here; zero or negative counts reach infoBuilder unchanged.
        this.infoBuilder.OoooO00(chunkCount);
        return this;
    }

    /**
     * @param backupUrls 备份下载链接
     */
    public DownloadTask setBackupUrls(List<String> backupUrls) {
        this.infoBuilder.Oooo0o(backupUrls);
        return this;
    }

    public DownloadTask setStatusListener(ConnectionCreator listener) {
        this.statusListener = listener;
        return this;
    }

    public boolean isRunning() {
        // Returns false whenever downloadInfo is null, for example before startDownload on a task
        // created without one.
        boolean result = false;
        if (downloadInfo != null) {
            result = downloadInfo.OooO0oO();
        }
        return result;
    }

    public DownloadTask setChunkCounter(ByteLimiter counter) {
        this.chunkCounter = counter;
        return this;
    }

    public void copyFrom(DownloadTask src) {
        // Replaces this task's listener and handler state with src's instead of merging it. The
        // listener and handler objects end up shared with src, not duplicated. groupByKey,
        // infoBuilder, downloadInfo, taskKey, paused, enabled and processSwitched keep their
        // current values.
        this.statusListener = src.statusListener;
        this.chunkCounter = src.chunkCounter;

        // listenerMap is concurrent, so clear and putAll need no extra lock, but a reader between
        // the two calls can see it empty.
        this.listenerMap.clear();
        this.listenerMap.putAll(src.listenerMap);

        synchronized (this.mainListeners) {
            this.mainListeners.clear();
            copyListeners(src.mainListeners, this.mainListeners);
        }

        synchronized (this.subListeners) {
            this.subListeners.clear();
            copyListeners(src.subListeners, this.subListeners);
        }
        synchronized (this.notificationListeners) {
            this.notificationListeners.clear();
            copyListeners(src.notificationListeners, this.notificationListeners);
        }

        this.errorHandler = src.errorHandler;
        this.notifier = src.notifier;
        this.retryPolicy = src.retryPolicy;
        this.threadPoolProvider = src.threadPoolProvider;
        this.headerProvider = src.headerProvider;
        this.speedLimiter = src.speedLimiter;
        this.eventListener = src.eventListener;
        this.networkFactory = src.networkFactory;
        this.fileNamer = src.fileNamer;

        synchronized (this.listeners) {
            this.listeners.clear();
            this.listeners.addAll(src.listeners);
        }
    }

    public void mergeFrom(DownloadTask src) {
        // Only groups with no record here take src's latest listener; a record already present in
        // this task wins.
        for (Map.Entry<g, DownloadConfigListener> entry : src.listenerMap.entrySet()) {
            if (entry != null && !this.listenerMap.containsKey(entry.getKey())) {
                this.listenerMap.put(entry.getKey(), entry.getValue());
            }
        }

        try {
            // Groups where src is empty are skipped. Otherwise keys from src take src's listener
            // and other keys are kept; for example, main {1:A, 2:B} merged with src main {2:C,
            // 3:D} becomes {1:A, 2:C, 3:D}. Handler fields are not merged.
            if (src.mainListeners.size() != 0) {
                synchronized (this.mainListeners) {
                    removeListeners(this.mainListeners, src.mainListeners);
                    copyListeners(src.mainListeners, this.mainListeners);
                }
            }

            if (src.subListeners.size() != 0) {
                synchronized (this.subListeners) {
                    removeListeners(this.subListeners, src.subListeners);
                    copyListeners(src.subListeners, this.subListeners);
                }
            }
            if (src.notificationListeners.size() != 0) {
                synchronized (this.notificationListeners) {
                    removeListeners(this.notificationListeners, src.notificationListeners);
                    copyListeners(src.notificationListeners, this.notificationListeners);
                }
            }
        } catch (Throwable e) {
            // Any failure is printed and swallowed, so groups merged before it stay merged and
            // later groups are skipped.
            e.printStackTrace();
        }

    }

    public DownloadTask setSupportResume(boolean supportResume) {
        this.infoBuilder.o00000oO(supportResume);
        return this;
    }

    public DownloadTask setExtraJson(JSONObject extraJson) {
        this.infoBuilder.OooOooO(extraJson);
        return this;
    }

    public DownloadTask setSpeedLimiter(BinaryCheck limiter) {
        this.speedLimiter = limiter;
        return this;
    }

    public DownloadTask setRetryPolicy(FailureHandler chainPolicy) {
        this.retryPolicy = chainPolicy;
        return this;
    }

    public DownloadTask setEnabled(boolean enabled) {
        // This writes infoBuilder, not the enabled field; isEnabled reflects setAllowBackup
        // instead.
        this.infoBuilder.o0000(enabled);
        return this;
    }

    public int startDownload() {
        // Each call builds a new DownloadInfo and assigns it here, replacing the one from the
        // constructor or from an earlier call.
        this.downloadInfo = this.infoBuilder.Oooo00o();

        // Looks up a stored record under the new info's id. Without one, OooOo is called on the
        // new info and the task is passed to DownloadNotifier.notifyTask; with one, the stored
        // record is handed to the new info through OooOOo.
        DownloadInfo sqlDownloadInfo = DownloadComponentManager.getCacheStore().getDownloadInfo(downloadInfo.o00Ooo());
        if (sqlDownloadInfo == null) {
            downloadInfo.OooOo();
            DownloadNotifier.notifyTask(this, null, 0);
        } else {
            downloadInfo.OooOOo(sqlDownloadInfo);
        }

        // Runs after downloadInfo is set, since applyChunkCounter reads it, and before
        // DownloadManager is called, so the manager sees the final counter.
        applyChunkCounter();
        DownloadManager.getInstance().startDownload(this);
        // 0 stands for no DownloadInfo, matching getTaskId.
        return (this.downloadInfo == null ? 0 : downloadInfo.o00Ooo());
    }

    public DownloadTask setRetryCount(int count) {
        this.infoBuilder.OooooO0(count);
        return this;
    }

    public DownloadTask setDownloadPriority(f downloadPriority) {
        this.infoBuilder.OooOoOO(downloadPriority);
        return this;
    }

    public DownloadTask setMinProgressStep(long minProgressTimeMsInterval) {
        this.infoBuilder.OooOoO(minProgressTimeMsInterval);
        return this;
    }

    public DownloadTask setMimeType(String mimeType) {
        this.infoBuilder.OooooOO(mimeType);
        return this;
    }

    public DownloadTask setOptionEnabled(boolean enabled) {
        this.infoBuilder.o00000o0(enabled);
        return this;
    }

    public DownloadTask setHeaders(List<c> headers) {
        this.infoBuilder.OooOoo(headers);
        return this;
    }

    public DownloadTask setRangeArray(int[] rangeArray) {
        this.infoBuilder.Oooo0oo(rangeArray);
        return this;
    }

    /**
     * Set when the task moves to the other process side; such a start waits for that side.
     */
    public DownloadTask setProcessSwitched(boolean switched) {
        // Only stored; needDelayStart reports it back, and nothing in this class resets it.
        this.processSwitched = switched;
        return this;
    }

    public boolean needDelayStart() {
        return processSwitched;
    }

    public JsonSink getMonitor() {
        // Returns the same object as getThreadPoolProvider.
        return getThreadPoolProvider();
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public ConnectionCreator getStatusListener() {
        return statusListener;
    }

    public DownloadTask setFileNamer(DownloadMonitor fileNamer) {
        this.fileNamer = fileNamer;
        return this;
    }

    public DownloadTask setHeaderProvider(HeaderProvider headerProvider) {
        this.headerProvider = headerProvider;

        return this;
    }

    public DownloadTask setAllowSegment(boolean allowChunked) {
        this.infoBuilder.Oooo0oO(allowChunked);
        return this;
    }

    public ByteLimiter getChunkCounter() {
        return chunkCounter;
    }

    public FailureHandler getRetryPolicy() {
        return retryPolicy;
    }

    public ChunkHandler getChunkHandler(int index) {
        synchronized (this.listeners) {
            // Indexes at or past the list size return null instead of throwing.
            if (index < this.listeners.size()) {
                return this.listeners.get(index);
            }
            return null;
        }
    }

    public BinaryCheck getSpeedLimiter() {
        return speedLimiter;
    }

    @NonNull
    public List<ChunkHandler> getListeners() {
        // The live list, not a copy; this class changes it only while holding its lock.
        return listeners;
    }

    public int getTaskId() {
        // 0 whenever downloadInfo is null; notifyGroupListeners also uses this value as the task
        // id.
        return this.downloadInfo == null ? 0 : downloadInfo.o00Ooo();
    }

    public DownloadMonitor getFileNamer() {
        return fileNamer;
    }

    /**
     * 获取组内的listener数量
     */
    public int getListenerCount(g group) {
        // A group value outside the three yields 0.
        SparseArray<DownloadConfigListener> downloadConfigModelSparseArray = getGroupListeners(group);
        if (downloadConfigModelSparseArray == null) {
            return 0;
        }
        synchronized (downloadConfigModelSparseArray) {
            return downloadConfigModelSparseArray.size();
        }
    }

    /**
     * 通过下标获取listener
     *
     * @param group 组
     * @param i     i
     * @return listener
     */
    public DownloadConfigListener getListenerAt(g group, int i) {
        // Position i follows SparseArray order, which is ascending key order, not insertion order.
        // A negative or too large i, or an unknown group, gives null.
        SparseArray<DownloadConfigListener> downloadConfigModelSparseArray = getGroupListeners(group);
        if (downloadConfigModelSparseArray == null || i < 0) {
            return null;
        }
        synchronized (downloadConfigModelSparseArray) {
            if (i < downloadConfigModelSparseArray.size()) {
                return downloadConfigModelSparseArray.get(downloadConfigModelSparseArray.keyAt(i));
            }
        }
        return null;
    }

    /**
     * Returns the live array held by this task. Any group value other than MAIN, SUB or
     * NOTIFICATION gives null, which getListenerCount, getListenerAt and putTaskHandle check for.
     */
    public SparseArray<DownloadConfigListener> getGroupListeners(g group) {
        SparseArray<DownloadConfigListener> downloadConfigSparseArray = null;
        if (group == g.MAIN) {
            downloadConfigSparseArray = mainListeners;
        } else if (group == g.SUB) {
            downloadConfigSparseArray = subListeners;
        } else if (group == g.NOTIFICATION) {
            downloadConfigSparseArray = notificationListeners;
        }
        return downloadConfigSparseArray;
    }

    public HeaderProvider getHeaderProvider() {
        return headerProvider;
    }

    public BooleanCheck getNotifier() {
        return notifier;
    }

    public JsonSink getThreadPoolProvider() {
        return threadPoolProvider;
    }

    public ChunkFilterStub getNetworkFactory() {
        return networkFactory;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public ProgressProvider getEventListener() {
        return eventListener;
    }

    public DownloadConfigListener getListenerByGroup(g group) {
        // Only the latest listener recorded for the group, not the whole group; null when none is
        // recorded.
        return listenerMap.get(group);
    }

    public DownloadTask setTaskKey(int taskKey) {
        // Unsynchronized, while resolveTaskKey synchronizes on this.
        this.taskKey = taskKey;
        return this;
    }

    public DownloadTask setAllowBackupEnabled(boolean allowBackupEnabled) {
        this.infoBuilder.o0OO00O(allowBackupEnabled);
        return this;
    }

    public DownloadTask setExtraText(String text) {
        this.infoBuilder.o0OOO0o(text);
        return this;
    }

    public DownloadTask setExtraEnabled(boolean enabled) {
        this.infoBuilder.o0O0O00(enabled);
        return this;
    }

    public DownloadTask setDownloadName(String appName) {
        this.infoBuilder.oo000o(appName);
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public DownloadTask setNotifier(BooleanCheck notifier) {
        this.notifier = notifier;
        return this;
    }

    @Deprecated
    public DownloadTask setDeprecatedFlag(boolean useWorkerChunkMode) {
        // The argument is ignored.
        return this;
    }

    public boolean isPaused() {
        return paused;
    }

    public DownloadTask setAllowSdcard(boolean allowSdcard) {
        this.infoBuilder.o00000Oo(allowSdcard);
        return this;
    }

    /**
     * 添加main组的Listener
     */
    public DownloadTask addMainListener(DownloadConfigListener listener) {
        // The key is the listener's hashCode, so adding the same listener again replaces its
        // entry, and so does a different listener with an equal hash code. The listener also
        // becomes the main group's latest record.
        if (listener == null) {
            return this;
        }
        int taskId = listener.hashCode();
        return putMainListener(taskId, listener);
    }

    public DownloadTask setNetworkFactory(ChunkFilterStub networkFactory) {
        this.networkFactory = networkFactory;
        return this;
    }

    public DownloadTask setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    public DownloadTask setAllowDelete(boolean allowDelete) {
        this.infoBuilder.OooOooo(allowDelete);
        return this;
    }

    /**
     * 设置taskId对应的通知组listener
     *
     * @param taskId   taskId
     * @param listener listener
     */
    public DownloadTask putNotificationListener(int taskId, DownloadConfigListener listener) {
        // Same steps as putMainListener for the notification group: put into the group under its
        // lock, record it as latest, map the key to the group.
        if (listener != null) {
            synchronized (notificationListeners) {
                notificationListeners.put(taskId, listener);
            }

            listenerMap.put(g.NOTIFICATION, listener);
            synchronized (groupByKey) {
                groupByKey.put(taskId, g.NOTIFICATION);
            }
        }
        return this;
    }

    public DownloadTask setDomains(String[] domains) {
        this.infoBuilder.Oooo00O(domains);
        return this;
    }

    public DownloadTask setPorts(int[] ports) {
        this.infoBuilder.Oooo000(ports);
        return this;
    }

    public DownloadTask setOutputPath(String outputPath) {
        this.infoBuilder.o0OoOo0(outputPath);
        return this;
    }

    /**
     * 清理组内该任务分组listener
     *
     * @param taskId   下载的taskId
     * @param listener listener
     * @param group    组别
     * @param overide  是否清理该组记录的listener
     */
    public void removeTaskHandle(int taskId, DownloadConfigListener listener, g group, boolean overide) {
        // With override set, the taskId argument is ignored. The group's recorded latest listener,
        // when one exists, is used instead of the passed one and its record is cleared; then that
        // listener's first entry is removed from the array, where indexOfValue matches by
        // reference. Without override, the entry under taskId is removed, and if that key maps to
        // a group that has a record, the record and the mapping are cleared, whatever listener the
        // record held.
        SparseArray<DownloadConfigListener> downloadConfigModelSparseArray = getGroupListeners(group);
        if (downloadConfigModelSparseArray == null) {
            // An unknown group has no array, so only the record can be cleared here.
            if (overide && listenerMap.containsKey(group)) {
                listenerMap.remove(group);
            }
            return;
        }
        synchronized (downloadConfigModelSparseArray) {
            if (overide) {
                if (listenerMap.containsKey(group)) {
                    listener = listenerMap.get(group);
                    listenerMap.remove(group);
                }
                if (listener != null) {
                    int index = downloadConfigModelSparseArray.indexOfValue(listener);
                    if (index >= 0 && index < downloadConfigModelSparseArray.size()) {
                        downloadConfigModelSparseArray.removeAt(index);
                    }
                }
            } else {
                downloadConfigModelSparseArray.remove(taskId);
                synchronized (groupByKey) {
                    g temp = groupByKey.get(taskId);
                    // When the group has no record left, the key's mapping to it stays in
                    // groupByKey.
                    if (temp != null && listenerMap.containsKey(temp)) {
                        listenerMap.remove(temp);
                        groupByKey.remove(taskId);
                    }
                }
            }
        }
    }

    public DownloadTask setRetryInterval(int interval) {
        this.infoBuilder.Oooo0O0(interval);
        return this;
    }

    public void setPaused(boolean paused) {
        // Plain field write without synchronization; isPaused reads it the same way.
        this.paused = paused;
    }

    public DownloadTask setEventListener(ProgressProvider eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * 添加listener
     *
     * @param listeners Download Listener List
     */
    public DownloadTask addAllListeners(List<ChunkHandler> listeners) {
        // A null or empty list does nothing. Each element goes through addChunkHandler, so nulls
        // and duplicates are skipped.
        if (listeners != null && !listeners.isEmpty()) {
            for (ChunkHandler listener : listeners) {
                addChunkHandler(listener);
            }
        }
        return this;
    }

    public DownloadTask setAutoResume(boolean enabled) {
        this.infoBuilder.Ooooo00(enabled);
        return this;
    }

    public void setErrorHandlerDirect(ErrorHandler errorHandler) {
        // Same effect as setErrorHandler, but it does not return this for chaining.
        this.errorHandler = errorHandler;
    }


    public DownloadTask setAllowSafeName(boolean allowSafeName) {
        this.infoBuilder.OoooooO(allowSafeName);
        return this;
    }

    /**
     * 添加sub组的Listener
     */
    public DownloadTask addSubListener(DownloadConfigListener listener) {
        if (listener == null) {
            return this;
        }
        // Keyed by hashCode like addMainListener, so an equal hash code replaces an existing sub
        // entry.
        return putSubListener(listener.hashCode(), listener);
    }

    public DownloadTask setCustomHeader(String customHeader) {
        this.infoBuilder.OoooOoo(customHeader);
        return this;
    }

    /**
     * 设置taskId对应的sub组listener
     *
     * @param taskId   taskId
     * @param listener listener
     */
    public DownloadTask putSubListener(int taskId, DownloadConfigListener listener) {
        // Put under the sub group's lock, then recorded as the sub group's latest listener with
        // taskId mapped to SUB, so removeTaskHandle without override can clear that record by key.
        if (listener != null) {
            synchronized (subListeners) {
                subListeners.put(taskId, listener);
            }
            listenerMap.put(g.SUB, listener);
            synchronized (groupByKey) {
                groupByKey.put(taskId, g.SUB);
            }
        }

        return this;
    }

    public DownloadTask setTotalBytes(long totalBytes) {
        this.infoBuilder.Oooo0OO(totalBytes);
        return this;
    }

    public DownloadTask setFileExtension(String fileExtension) {
        this.infoBuilder.Oooo0o0(fileExtension);
        return this;
    }

    public DownloadTask setChunkSize(long chunkSize) {
        this.infoBuilder.OoooO0(chunkSize);
        return this;
    }

    public DownloadTask setDownloadPath(String downloadPath) {
        this.infoBuilder.OoooO0O(downloadPath);
        return this;
    }

    public DownloadTask setAllowMultiThread(boolean allowMultiThread) {
        this.infoBuilder.o0000oo(allowMultiThread);
        return this;
    }

    public DownloadTask setUserAgent(String userAgent) {
        this.infoBuilder.OoooOOO(userAgent);
        return this;
    }


    /**
     * 替换 group内的listeners
     *
     * @param newListeners 新listener集合
     * @param group        组
     */
    public void replaceGroupListeners(SparseArray<DownloadConfigListener> newListeners, g group) {
        // A null replacement does nothing, and so does any group value outside the three.
        // Exceptions are printed and swallowed.
        if (newListeners == null) {
            return;
        }
        try {
            if (group == g.MAIN) {
                synchronized (this.mainListeners) {
                    replaceListeners(this.mainListeners, newListeners);
                }
            } else if (group == g.SUB) {
                synchronized (this.subListeners) {
                    replaceListeners(this.subListeners, newListeners);
                }
            } else if (group == g.NOTIFICATION) {
                synchronized (this.notificationListeners) {
                    replaceListeners(this.notificationListeners, newListeners);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public DownloadTask setAllowOverwrite(boolean allowOverwrite) {
        this.infoBuilder.o00000O(allowOverwrite);
        return this;
    }

    public int getTaskKey() {
        return taskKey;
    }

    public DownloadTask setTimeout(int timeoutInSecond) {
        // Passed to infoBuilder as given, with no unit conversion or range check here.
        this.infoBuilder.OooOoO0(timeoutInSecond);
        return this;
    }

    public DownloadTask setTimeoutRetry(int timeoutInSecond) {
        this.infoBuilder.o000oOoO(timeoutInSecond);
        return this;
    }

    public DownloadTask setCookie(String cookie) {
        this.infoBuilder.o00Oo0(cookie);
        return this;
    }

    public DownloadTask setReferer(String referer) {
        this.infoBuilder.Oooooo(referer);
        return this;
    }

    public DownloadTask setAcceptEncoding(String encoding) {
        this.infoBuilder.OooOoo0(encoding);
        return this;
    }

    public DownloadTask setContentType(String contentType) {
        this.infoBuilder.o0ooOO0(contentType);
        return this;
    }

    public DownloadTask setPriority(int priority) {
        this.infoBuilder.OoooOoO(priority);
        return this;
    }

    public DownloadTask setAllowRetry(boolean retry) {
        this.infoBuilder.o0ooOOo(retry);
        return this;
    }

    public DownloadTask setAllowHttp2(boolean allowHttp2) {
        this.infoBuilder.o00oO0o(allowHttp2);
        return this;
    }

    public DownloadTask setAllowCache(boolean allowCache) {
        this.infoBuilder.o0Oo0oo(allowCache);
        return this;
    }

    public DownloadTask setAllowNotification(boolean allowNotification) {
        this.infoBuilder.OoooO(allowNotification);
        return this;
    }

    /**
     * 添加notification组的Listener
     */
    public DownloadTask addNotificationListener(DownloadConfigListener listener) {
        if (listener == null) {
            return this;
        }
        // Keyed by hashCode, so an equal hash code replaces an existing notification entry.
        return putNotificationListener(listener.hashCode(), listener);
    }

    public DownloadTask setAuxiliaryEnabled(boolean enabled) {
        this.infoBuilder.o000000(enabled);
        return this;
    }

    public DownloadTask setAdditionalEnabled(boolean enabled) {
        this.infoBuilder.ooOO(enabled);
        return this;
    }

    public DownloadTask setAllowWakeLock(boolean allowWakeLock) {
        this.infoBuilder.OoooOOo(allowWakeLock);
        return this;
    }

    public DownloadTask setThreadPoolProvider(JsonSink threadPoolProvider) {
        // getMonitor also returns this object.
        this.threadPoolProvider = threadPoolProvider;
        return this;
    }

    public DownloadTask setWifiOnly(boolean wifiOnly) {
        this.infoBuilder.o00Ooo(wifiOnly);
        return this;
    }

    /**
     * 设置taskId对应的main组下载listener
     *
     * @param taskId   taskId
     * @param listener listener
     */
    public DownloadTask putMainListener(int taskId, DownloadConfigListener listener) {
        // The group put, the record and the key mapping each use their own lock rather than one
        // shared lock, so a concurrent reader can see the array updated before the record.
        if (listener != null) {
            synchronized (mainListeners) {
                mainListeners.put(taskId, listener);
            }

            listenerMap.put(g.MAIN, listener);
            synchronized (groupByKey) {
                groupByKey.put(taskId, g.MAIN);
            }
        }
        return this;
    }


}
