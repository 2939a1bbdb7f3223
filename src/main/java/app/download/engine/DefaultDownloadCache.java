/*
 * Keeps every download record and its chunk lists in a DownloadInfoStore in memory, and mirrors
 * writes to a persistent layer. Reads are served from memory. Each write updates memory first and
 * is then forwarded: in the independent download process it goes to the DownloadManager2 proxy
 * when BookIdeaData returns one, and otherwise to delegateCache. Construction starts a sync that
 * snapshots memory, hands the copies to delegateCache.startSync and merges them back when it
 * finishes. That completion sets syncSuccess, wakes threads blocked in
 * ensureDownloadCacheSyncSuccess, and schedules a resume pass through a main-looper handler.
 */
package app.download.engine;

import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.d;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.download2.DownloadComponentManager;
import app.download2.DownloadDao;
import app.download2.DownloadListProvider;
import app.download2.DownloadManager2;
import app.download2.ServiceHandle;
import app.download.segment.DownloadTask;

import app.worker.WeakHandler;

import app.settings.DownloadSettings;

import download.util.DownloadUtils;

import download.http.IdeaResponse;
import download.http.SyncCallback;

import app.download.log.DownloadLogger;

import showFloatMessage.DownloadNotifier;

/**
 * Only the sync snapshot, the sync merge and addChunk lock memoryCache; the other reads and writes
 * call into the store without this class taking a lock.
 */
public class DefaultDownloadCache implements DownloadDao {
    // 代理对象：既可以是采用独立进程下载管理下的跨进程代理，也可以是本地缓存管理框架
    public ServiceHandle delegateCache;
    // 本地内存实例
    public final DownloadInfoStore memoryCache = new DownloadInfoStore();

    // 与代理缓存的同步是否完成
    public volatile boolean syncSuccess;

    public WeakHandler.MessageListener messageCallback = new WeakHandler.MessageListener () {
        @Override
        public void onMessage(Message msg) {
            // Message 1 comes from scheduleResumeTask. The resume runs on the downloader's CPU
            // executor rather than the main thread, and any exception is only printed.
            if (msg.what == 1) {
                DownloadComponentManager.getCpuExecutor().execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    resumeUnCompleteTask();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
            }
        }
    };
    /**
     * Created in the constructor on the main looper; scheduleResumeTask is the only sender in this
     * class.
     */
    public WeakHandler resumeHandler = null;
    /**
     * Cleared only by onDownloadConfigChanged, so repeated resume messages do nothing until then.
     */
    public volatile boolean resumed;

    public DefaultDownloadCache() {
        // The cross-process service is used only when this setting is on, this is not the main
        // process and multi-process is supported. Every other case uses a local IdeaResponse, and
        // so does a later disconnect.
        if (DownloadSettings.getEmpty().getBoolean("fix_sigbus_downloader_db")) {
            if (!DownloadUtils.isMainProcess() && DownloadComponentManager.supportsMultiProcess()) {
                //子进程通过跨进程通信获得实例
                delegateCache = DownloadComponentManager.getServiceCreator().createService(
                        new DownloadComponentManager.ServiceCreator.ServiceCallback() {
                            @Override
                            public void onDisconnected() {
                                // After the service disconnects, later calls go to a local
                                // IdeaResponse instead.
                                delegateCache = new IdeaResponse ();
                                Log.e("DefaultDownloadCache", "rebind error,use backup sqlDownloadCache");
                            }
                        });
            } else {
                delegateCache = new IdeaResponse ();
            }
        } else {
            delegateCache = new IdeaResponse ();
        }
        syncSuccess = false;
        resumeHandler = new WeakHandler (Looper.getMainLooper(), messageCallback);

        // The sync must start after resumeHandler exists, because its completion callback
        // schedules the resume through that handler.
        syncFromDelegate();

    }

    public DownloadInfoStore getMemoryCacheInstance() {
        return memoryCache;
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return false;
        }
        boolean result = memoryCache.updateDownloadInfo(downloadInfo);
        // The store's result is returned, and the record goes on to the persistent layer at once
        // through saveInfoNow.
        saveInfoNow(downloadInfo);
        return result;
    }


    @Override
    public DownloadInfo onDownloadCanceled(int downloadId) {
        // Each lifecycle update returns the memory store's record and persists it. A null result
        // is not forwarded, because saveInfo returns on null.
        DownloadInfo result = memoryCache.onDownloadCanceled(downloadId);
        saveInfoNow(result);
        return result;
    }

    @Override
    public DownloadInfo updateChunkCount(int id, int status) {
        DownloadInfo result = memoryCache.updateChunkCount(id, status);
        saveInfoNow(result);
        return result;
    }

    @Override
    public DownloadInfo onDownloadProgress(int id, long segmentIndex) {
        DownloadInfo result = memoryCache.onDownloadProgress(id, segmentIndex);
        // Progress passes false to saveInfo. In the independent process it stays in memory only;
        // elsewhere it still goes to delegateCache on every call.
        saveInfo(result, false);
        return result;
    }

    @Override
    public DownloadInfo getDownloadInfo(int downloadId) {
        return memoryCache.getDownloadInfo(downloadId);
    }

    @Override
    public DownloadInfo onDownloadConnected(int id, long totalBytes, String eTag, String name) {
        DownloadInfo result = memoryCache.onDownloadConnected(id, totalBytes, eTag, name);
        saveInfoNow(result);
        return result;
    }

    @Override
    public void cacheDownloadInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        // Memory only: unlike updateDownloadInfo, nothing reaches the persistent layer.
        memoryCache.updateDownloadInfo(downloadInfo);
    }

    @Override
    public void syncChunks(int index, List<b> segmentList) {
        try {
            // Persists the current memory record first through updateDownloadInfo; a null record
            // makes that return false and is skipped.
            updateDownloadInfo(memoryCache.getDownloadInfo(index));
            if (segmentList == null) {
                // A null list means memory's current chunks for this id are sent, as
                // onDownloadCompleted, onDownloadError and onDownloadPaused request.
                segmentList = getChunks(index);
            }
            // This routing repeats in every forwarding write below. The independent process
            // prefers the proxy from BookIdeaData.getProcessProxy(true) and uses delegateCache
            // only when that returns null; other processes always use delegateCache.
            if (DownloadUtils.isIndependentProcess()) {
                DownloadManager2 manager2 = BookIdeaData.getProcessProxy(true);
                if (manager2 != null) {
                    manager2.updateSegments(index, segmentList);
                } else {
                    delegateCache.syncChunks(index, segmentList);
                }
            } else {
                delegateCache.syncChunks(index, segmentList);
            }
        } catch (Exception e) {
            // Any failure while forwarding is only printed, so callers never see it.
            e.printStackTrace();
        }
    }

    @Override
    public void updateChunk(int id, int infoIndex, long currentOffset) {
        // Memory is updated before the forward, so reads here already see the new offset if the
        // forwarding call throws.
        memoryCache.updateChunk(id, infoIndex, currentOffset);
        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 manager2 = BookIdeaData.getProcessProxy(true);
            if (manager2 != null) {
                manager2.updateChunk(id, infoIndex, currentOffset);
            } else {
                delegateCache.updateChunk(id, infoIndex, currentOffset);
            }
        } else {
            delegateCache.updateChunk(id, infoIndex, currentOffset);
        }
    }

    @Override
    public List<DownloadInfo> getDownloadInfoList(String paramString) {
        return this.memoryCache.getDownloadInfoList(paramString);
    }

    @Override
    public List<DownloadInfo> getFailedDownloadInfos(String paramString) {
        return this.memoryCache.getFailedDownloadInfos(paramString);
    }

    @Override
    public List<DownloadInfo> getSuccessfulDownloadInfos(String paramString) {
        return this.memoryCache.getSuccessfulDownloadInfos(paramString);
    }

    @Override
    public List<DownloadInfo> getUnfinishedDownloadInfos(String paramString) {
        return this.memoryCache.getUnfinishedDownloadInfos(paramString);
    }

    @Override
    public List<DownloadInfo> getAllDownloadInfo() {
        return this.memoryCache.getAllDownloadInfo();
    }

    @Override
    public void clearData() {
        try {
            // A SQLiteException from the store is printed, and the persistent clear still runs.
            this.memoryCache.clearData();
        } catch (SQLiteException paramSQLiteException) {
            paramSQLiteException.printStackTrace();
        }

        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 multiProcessor = BookIdeaData.getProcessProxy(true);
            if (multiProcessor != null) {
                multiProcessor.clearAll();
            } else {
                this.delegateCache.clearData();
            }
        } else {
            this.delegateCache.clearData();
        }
    }

    @Override
    public boolean removeDownloadTaskData(int paramInt) {
        try {
            // The persistent removal runs before the memory removal. A SQLiteException there is
            // printed, so the memory entry is still removed, and the returned value is the memory
            // store's.
            if (DownloadUtils.isIndependentProcess()) {
                DownloadManager2 multiProcessor = BookIdeaData.getProcessProxy(true);
                if (multiProcessor != null) {
                    multiProcessor.deleteTask(paramInt);
                } else {
                    this.delegateCache.removeDownloadTaskData(paramInt);
                }
            } else {
                this.delegateCache.removeDownloadTaskData(paramInt);
            }
        } catch (SQLiteException paramSQLiteException) {
            paramSQLiteException.printStackTrace();
        }
        return this.memoryCache.removeDownloadTaskData(paramInt);
    }

    @Override
    public boolean removeDownloadInfo(int paramInt) {
        // Same order as removeDownloadTaskData but without a catch, so an exception from the
        // forward leaves the memory entry in place.
        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 multiProcessor = BookIdeaData.getProcessProxy(true);
            if (multiProcessor != null) {
                multiProcessor.removeTask(paramInt);
            } else {
                this.delegateCache.removeDownloadInfo(paramInt);
            }
        } else {
            this.delegateCache.removeDownloadInfo(paramInt);
        }
        return this.memoryCache.removeDownloadInfo(paramInt);
    }

    @Override
    public void removeAllChunks(int paramInt) {
        this.memoryCache.removeAllChunks(paramInt);
        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 multiProcessor = BookIdeaData.getProcessProxy(true);
            if (multiProcessor != null) {
                multiProcessor.removeAllChunks(paramInt);
            } else {
                this.delegateCache.removeAllChunks(paramInt);
            }
        } else {
            this.delegateCache.removeAllChunks(paramInt);
        }
    }

    @Override
    public DownloadInfo onDownloadIntercepted(int cid) {
        DownloadInfo result = memoryCache.onDownloadIntercepted(cid);
        saveInfoNow(result);
        return result;
    }

    @Override
    public DownloadInfo onDownloadRetry(int cid) {
        DownloadInfo result = memoryCache.onDownloadRetry(cid);
        saveInfoNow(result);
        return result;
    }

    @Override
    public DownloadInfo onDownloadPrepared(int cid) {
        DownloadInfo result = memoryCache.onDownloadPrepared(cid);
        saveInfoNow(result);
        return result;
    }

    @Override
    public void updateSubChunkOffset(int cid, int status, int retryCount, long currentSize) {
        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 mp = BookIdeaData.getProcessProxy(true);
            if (mp != null) {
                mp.updateSegmentProgress(cid, status, retryCount, currentSize);
            } else {
                delegateCache.updateSubChunkOffset(cid, status, retryCount, currentSize);
            }
        } else {
            delegateCache.updateSubChunkOffset(cid, status, retryCount, currentSize);
        }
    }

    @Override
    public void updateSubChunkIndex(int chunkId, int status, int retryCount, int progress) {
        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 mp = BookIdeaData.getProcessProxy(true);
            if (mp != null) {
                mp.updateSegmentStatus(chunkId, status, retryCount, progress);
            } else {
                delegateCache.updateSubChunkIndex(chunkId, status, retryCount, progress);
            }
        } else {
            delegateCache.updateSubChunkIndex(chunkId, status, retryCount, progress);
        }
    }

    @Override
    public void addChunk(b segmentData) {
        // Locks the same monitor as the snapshot and merge in syncFromDelegate, so adding a chunk
        // does not interleave with either copy loop.
        synchronized (memoryCache) {
            memoryCache.addChunk(segmentData);
        }
        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 mp = BookIdeaData.getProcessProxy(true);
            if (mp != null) {
                mp.saveSegment(segmentData);
            } else {
                delegateCache.addChunk(segmentData);
            }
        } else {
            delegateCache.addChunk(segmentData);
        }
    }

    @Override
    public void addSubChunk(b segmentData) {
        // 只写入持久层，不更新内存缓存
        if (DownloadUtils.isIndependentProcess()) {
            DownloadManager2 mp = BookIdeaData.getProcessProxy(true);
            if (mp != null) {
                mp.saveSegment(segmentData);
            } else {
                delegateCache.addChunk(segmentData);
            }
        } else {
            delegateCache.addChunk(segmentData);
        }
    }

    @Override
    public Map<Long, DownloadTask> getSegmentMap(int id) {
        Map<Long, DownloadTask> result = memoryCache.getSegmentMap(id);
        // A null or empty memory map falls back to delegateCache, and the loaded map is stored in
        // memory so the next call is served there. An empty delegate result is stored too, so the
        // next call reads the delegate again.
        if (result == null || result.isEmpty()) {
            result = delegateCache.getSegmentMap(id);
            memoryCache.updateSegments(id, result);
        }
        return result;
    }

    @Override
    public void removeSegments(int id) {
        // Segment maps skip the proxy routing: memory and delegateCache are always both called
        // directly.
        memoryCache.removeSegments(id);
        delegateCache.removeSegments(id);
    }

    @Override
    public boolean updateSegments(int id, Map<Long, DownloadTask> segmentFractionMap) {
        memoryCache.updateSegments(id, segmentFractionMap);
        delegateCache.updateSegments(id, segmentFractionMap);
        return false;
    }

    @Override
    public List<DownloadTask> getSegments(int id) {
        List<DownloadTask> result = memoryCache.getSegments(id);
        // Unlike getSegmentMap, a delegate result here is returned without being stored in memory,
        // so each miss reads the delegate again.
        if (result == null || result.size() == 0) {
            result = delegateCache.getSegments(id);
        }
        return result;
    }

    @Override
    public List<b> getChunks(int id) {
        return memoryCache.getChunks(id);
    }

    @Override
    public void setChunks(int id, List<b> segmentDataList) {
        // Null or empty lists are ignored and leave any chunks already in memory untouched.
        // delegateCache gets the list only when DownloadUtils.shouldSyncChunks allows it.
        if (segmentDataList == null || segmentDataList.size() == 0) {
            return;
        }
        memoryCache.setChunks(id, segmentDataList);
        if (DownloadUtils.shouldSyncChunks()) {
            delegateCache.syncChunks(id, segmentDataList);
        }
    }

    @Override
    public DownloadInfo onDownloadCompleted(int id, long currentSegmentIndex) {
        DownloadInfo result = memoryCache.onDownloadCompleted(id, currentSegmentIndex);
        // Passing null makes syncChunks persist both the updated record and memory's chunk list
        // for this id.
        syncChunks(id, null);
        return result;
    }

    @Override
    public DownloadInfo onDownloadError(int id, long currentSegmentIndex) {
        DownloadInfo result = memoryCache.onDownloadError(id, currentSegmentIndex);
        syncChunks(id, null);
        return result;
    }

    @Override
    public DownloadInfo onDownloadPaused(int id, long currentSegmentIndex) {
        DownloadInfo result = memoryCache.onDownloadPaused(id, currentSegmentIndex);
        syncChunks(id, null);
        return result;
    }

    public void syncFromDelegate() {
        DownloadComponentManager.notifySyncStatus(d.SYNC_START);
        // The copies are taken under the memoryCache lock so that startSync can work on them
        // without holding it. Id 0 and null entries are skipped.
        final SparseArray<DownloadInfo> copyInfoArray = new SparseArray<>();
        final SparseArray<List<b>> copyChunkListArray = new SparseArray<>();
        synchronized (memoryCache) {
            final SparseArray<DownloadInfo> infoArray = memoryCache.getDownloadInfoArray();
            int id;
            for (int i = 0; i < infoArray.size(); i++) {
                id = infoArray.keyAt(i);
                if (id != 0) {
                    final DownloadInfo info = infoArray.get(id);
                    if (info != null) {
                        copyInfoArray.put(id, info);
                    }
                }
            }

            final SparseArray<List<b>> infoChunkListArray = memoryCache.getChunkListArray();
            for (int i = 0; i < infoChunkListArray.size(); i++) {
                id = infoChunkListArray.keyAt(i);
                if (id != 0) {
                    final List<b> list = infoChunkListArray.get(id);
                    if (list != null) {
                        // Each chunk list is wrapped in a new CopyOnWriteArrayList, so changes
                        // made to it during the sync do not touch the list memory still holds
                        // until the merge.
                        copyChunkListArray.put(id, new CopyOnWriteArrayList<>(list));
                    }
                }
            }
        }
        // startSync may complete later on another thread; onFinished is what moves this cache into
        // the synced state.
        this.delegateCache.startSync(copyInfoArray, copyChunkListArray, new SyncCallback() {
            @Override
            public void onFinished() {
                // Whatever the two copies hold when onFinished runs is put back into memory by id,
                // overwriting existing entries. Ids absent from the copies keep their memory
                // values.
                synchronized (memoryCache) {
                    SparseArray<DownloadInfo> infoArray = memoryCache.getDownloadInfoArray();
                    int id;
                    if (copyInfoArray != null) {
                        for (int i = 0; i < copyInfoArray.size(); i++) {
                            id = copyInfoArray.keyAt(i);
                            if (id != 0) {
                                infoArray.put(id, copyInfoArray.get(id));
                            }
                        }

                    }
                    final SparseArray<List<b>> infoChunkListArray = memoryCache.getChunkListArray();
                    if (copyChunkListArray != null) {
                        for (int i = 0; i < copyChunkListArray.size(); i++) {
                            id = copyChunkListArray.keyAt(i);
                            if (id != 0) {
                                infoChunkListArray.put(id, copyChunkListArray.get(id));
                            }
                        }
                    }
                }
                // syncSuccess must be set before the resume is scheduled, because
                // resumeUnCompleteTask returns at once while it is false.
                onSyncSuccess();
                scheduleResumeTask();
                DownloadComponentManager.notifySyncStatus(d.SYNC_SUCCESS);
            }
        });
    }

    public void scheduleResumeTask() {
        // With task_resume_delay on, the delay is 4000 ms. Otherwise it is 1000 ms on API 23 and
        // above and 5000 ms below, for example 1000 ms on API 30 with the setting off.
        long delay = DownloadSettings.getEmpty().getBoolean("task_resume_delay") ? 4000 : Build.VERSION.SDK_INT >= 23 ? 1000 : 5000;
        Message msg = resumeHandler.obtainMessage(1);
        resumeHandler.sendMessageDelayed(msg, delay);
    }

    public void resumeUnCompleteTask() {
        // Before a finished sync the pass is simply dropped; nothing here schedules a retry.
        if (!syncSuccess) {
            return;
        }
        if (resumed) {
            DownloadLogger.debug("DefaultDownloadCache", "resumeUnCompleteTask: has resumed, return!!!");
            return;
        }
        // resumed is set before the process check, so a non-main process marks the pass done and
        // never runs it.
        resumed = true;
        if (!DownloadUtils.isMainProcess()) {
            return;
        }

        DownloadListProvider downloadConfig = DownloadComponentManager.getDownloadConfig();
        List<String> packageList = null;
        List<DownloadInfo> needUpdateList = null;
        // needUpdateList exists only when the provider returns a non-empty name list, so with no
        // provider or an empty list nothing is collected and the provider is not notified.
        if (downloadConfig != null) {
            packageList = downloadConfig.getTaskNames();
            if (packageList != null && !packageList.isEmpty()) {
                needUpdateList = new ArrayList<>();
            }
        }

        SparseArray<DownloadInfo> copyUndoneArray = new SparseArray<>();
        // Snapshots the memory records, skipping id 0 and null entries; the loop below then works
        // on the copy without holding a lock.
        synchronized (this) {
            int id;
            final SparseArray<DownloadInfo> infoArray = memoryCache.getDownloadInfoArray();
            for (int i = 0; i < infoArray.size(); i++) {
                id = infoArray.keyAt(i);
                if (id != 0) {
                    final DownloadInfo info = infoArray.get(id);
                    if (info != null) {
                        copyUndoneArray.put(id, info);
                    }
                }
            }
        }
        if (copyUndoneArray.size() == 0) {
            return;
        }

        for (int i = 0; i < copyUndoneArray.size(); i++) {
            int id = copyUndoneArray.keyAt(i);
            if (id != 0) {
                final DownloadInfo info = copyUndoneArray.get(id);
                if (info == null) {
                    continue;
                }
                int currentSize = info.o00000oO();
                int status = info.o0000OO();
                // Every record whose status value falls in 1 to 11 is reported through
                // DownloadNotifier with -5, whether or not it is collected below.
                if (status >= 1 && status <= 11) {
                    DownloadNotifier.notifyStatus(DownloadComponentManager.getStatsReporter(), info, null, -5);
                }

                if (packageList != null && needUpdateList != null) {
                    String packageName = info.o0Oo0oo();
                    if (packageName != null && packageList.contains(packageName)) {
                        // A record is collected when its name is in the provider's list and either
                        // its setting value is 2 or more or the currentSize and o000oo00 check
                        // passes. For example, currentSize -2 with o000oo00 false and a setting of
                        // 1 is skipped.
                        boolean reserveWifi = DownloadSettings.get(info.o00Ooo()).getIntOr("enable_notification_ui") >= 2;
                        boolean resumable = (currentSize != -2 || info.o000oo00());
                        if (reserveWifi || resumable) {
                            info.o00O0OOO(false);
                            needUpdateList.add(info);
                        }
                    }
                }

            }
        }

        if (downloadConfig != null) {
            if (needUpdateList != null && !needUpdateList.isEmpty()) {
                downloadConfig.notifyTasks(needUpdateList, 1);
            }
        }


    }


    /**
     * A list provider set after the start's resume gets a resume of its own; one set before it is
     * read by the pending resume.
     */
    public void onDownloadConfigChanged() {
        if (syncSuccess && resumed) {
            resumed = false;
            scheduleResumeTask();
        }
    }

    public ServiceHandle getDelegateCache() {
        return delegateCache;
    }

    private void onSyncSuccess() {
        synchronized (this) {
            // The flag is set and notifyAll is called under the monitor that
            // ensureDownloadCacheSyncSuccess waits on, so a waiter either sees true on its recheck
            // or is woken.
            syncSuccess = true;
            //唤醒所有
            this.notifyAll();
        }
    }

    /**
     * Used for lifecycle writes, which are persisted in every process mode.
     */
    private void saveInfoNow(DownloadInfo info) {
        saveInfo(info, true);
    }

    // 独立进程模式下，只有 persistInProcessMode 为 true 时才写入持久层
    private void saveInfo(DownloadInfo info, boolean persistInProcessMode) {
        if (info == null) {
            return;
        }
        if (DownloadUtils.isIndependentProcess()) {
            if (persistInProcessMode) {
                DownloadManager2 multiProcessor = BookIdeaData.getProcessProxy(true);
                if (multiProcessor != null) {
                    multiProcessor.updateTask(info);
                } else {
                    delegateCache.updateDownloadInfo(info);
                }
            }
        } else {
            delegateCache.updateDownloadInfo(info);
        }
    }

    @Override
    public boolean isSyncSuccess() {
        return syncSuccess;
    }

    @Override
    public boolean ensureDownloadCacheSyncSuccess() {
        if (syncSuccess) {
            return true;
        }
        // The flag is rechecked under the lock, so a sync that finishes between the fast check and
        // the wait is not missed. The wait lasts at most 5000 ms.
        synchronized (this) {
            if (!syncSuccess) {
                DownloadLogger.warn("DefaultDownloadCache", "ensureDownloadCacheSyncSuccess: waiting start!!!!");
                try {
                    this.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DownloadLogger.warn("DefaultDownloadCache", "ensureDownloadCacheSyncSuccess: waiting end!!!!");
            }
        }
        // May still be false after the timeout or an interrupt, so callers must handle a cache
        // that has not synced.
        return syncSuccess;
    }
}
