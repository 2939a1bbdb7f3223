/*
 * Implements DownloadManager2 as a thin layer that forwards almost every call to one of two
 * components fetched from DownloadComponentManager on each call: the engine queue, which starts,
 * pauses, resumes and cancels tasks, and the cache store, which holds download records and their
 * chunks. Per-id status flags go to the DownloadManager singleton instead, notifications to the
 * platform NotificationManager, and file removal and recovery to DownloadUtils. start(), also
 * reached through resetAll(), marks the instance started and asks the store to sync its cache.
 */
package app.download.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.SparseBooleanArray;

import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.ArrayList;
import java.util.List;

import app.download.engine.AbsDownloadEngine;
import app.download.task.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.DownloadDao;
import app.download2.DownloadManager;
import app.download2.DownloadManager2;
import download.status.DownloadStatus;
import download.util.DownloadUtils;
import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadEventListener;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.ErrorHandler;

/**
 * This process's downloads: the engine's queue runs them, the engine's store keeps their records
 * and chunks.
 */
public class DownloadManagerImpl implements DownloadManager2 {
    /**
     * Volatile so that the double-checked locking in getInstance() never hands another thread a
     * reference to a partly constructed object.
     */
    public static volatile DownloadManagerImpl instance;
    /**
     * Only stored by the constructor; getInstance() always builds the shared instance with false.
     */
    public final boolean independent;
    /**
     * Both arrays hold per-download booleans keyed by id; SparseBooleanArray has no
     * synchronization of its own, so setTaskRetry writes retryAllowed and setPaused writes
     * preferred while holding that array's lock.
     */
    public final SparseBooleanArray retryAllowed = new SparseBooleanArray();
    public final SparseBooleanArray preferred = new SparseBooleanArray();
    /**
     * Set by start(); nothing here sets it back to false.
     */
    public volatile boolean started;

    public DownloadManagerImpl() {
        this(false);
    }

    public DownloadManagerImpl(boolean independent) {
        this.independent = independent;
    }

    /**
     * The unsynchronized first check keeps the common path lock-free, and the second check inside
     * the class lock stops two threads that both saw null from building two instances.
     */
    public static DownloadManagerImpl getInstance() {
        if (instance == null) {
            synchronized (DownloadManagerImpl.class) {
                if (instance == null) {
                    instance = new DownloadManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Fetched from DownloadComponentManager on every call rather than kept in a field, so this
     * object holds no engine reference of its own.
     */
    public AbsDownloadEngine engine() {
        return DownloadComponentManager.getDownloadQueue();
    }

    /**
     * Looked up on every call in the same way as engine().
     */
    public DownloadDao store() {
        return DownloadComponentManager.getCacheStore();
    }

    /** The downloads known here: the store's records, and running ones not yet stored. */
    public List<DownloadInfo> all() {
        // The store may hand back null; a fresh empty list is returned instead so that countTasks
        // and getAllTasks callers can always iterate.
        List<DownloadInfo> list = store().getAllDownloadInfo();
        return list == null ? new ArrayList<DownloadInfo>() : list;
    }

    /** The process side starts: the store loads what was saved. */
    public void start() {
        started = true;
        store().ensureDownloadCacheSyncSuccess();
    }

    @Override
    public boolean containsTask(DownloadInfo downloadInfo) {
        // A null info answers false before the engine is touched; otherwise the value of o00Ooo()
        // is passed to the engine as the download id.
        return downloadInfo != null && engine().hasTask(downloadInfo.o00Ooo());
    }

    @Override
    public void updateTask(DownloadInfo downloadInfo) {
        store().updateDownloadInfo(downloadInfo);
    }

    @Override
    public boolean isRunning(int downloadId) {
        return engine().isTaskRunning(downloadId);
    }

    @Override
    public DownloadInfo getDownloadInfo(int downloadId) {
        return engine().getDownloadInfo(downloadId);
    }

    @Override
    public List<b> getSegments(int downloadId) {
        // The segment and chunk calls in this class go to the cache store, not to the engine.
        return store().getChunks(downloadId);
    }

    @Override
    public void updateSegmentProgress(int downloadId, int segmentId, int chunkIndex, long curBytes) {
        store().updateSubChunkOffset(downloadId, segmentId, chunkIndex, curBytes);
    }

    /** Cancels the download and removes its files and record. */
    @Override
    public void cancelTask(int downloadId) {
        engine().cancelTask(downloadId, true);
    }

    @Override
    public void updateSegmentStatus(int downloadId, int segmentId, int chunkIndex, int status) {
        store().updateSubChunkIndex(downloadId, segmentId, chunkIndex, status);
    }

    @Override
    public void updateSegments(int downloadId, List<b> segments) {
        store().syncChunks(downloadId, segments);
    }

    @Override
    public void saveSegment(b segment) {
        store().addChunk(segment);
    }

    @Override
    public boolean isTaskFinished(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        // An id the engine does not know gives false instead of a null dereference.
        return info != null && info.o0000OO0() == -3;
    }

    @Override
    public int getTaskStatus(int downloadId) {
        // Read from the DownloadManager singleton's per-id flag, not from the engine; setTaskFlag
        // and setProcessFlag write that same flag.
        return DownloadManager.getInstance().getFlag(downloadId);
    }

    @Override
    public void setTaskListener(int downloadId, ErrorHandler handler) {
        engine().setDownloadListener(downloadId, handler);
    }

    @Override
    public void addTaskContext(DownloadTask downloadTask) {
        // Does exactly what startTask does: hands the task to the engine's startTask.
        engine().startTask(downloadTask);
    }

    @Override
    public boolean isPaused(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        return info != null && info.o0000OO0() == -2;
    }

    @Override
    public void setPaused(int downloadId, boolean paused) {
        synchronized (preferred) {
            preferred.put(downloadId, paused);
        }
    }

    @Override
    public void startSegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean hasMain, boolean hasSub) {
        engine().addListenerAndNotify(downloadId, segmentId, listener, listenerType, hasMain, hasSub);
    }

    @Override
    public void resumeTask(int downloadId) {
        engine().resumeTask(downloadId);
    }

    @Override
    public void startTask(DownloadTask downloadTask) {
        engine().startTask(downloadTask);
    }

    @Override
    public void stopTask(int downloadId) {
        // Same engine call as pauseTask.
        engine().pauseTask(downloadId);
    }

    @Override
    public void registerListener(DownloadEventListener listener) {
        DownloadComponentManager.addDownloadListener(listener);
    }

    @Override
    public boolean isStarted(int downloadId) {
        // Same engine check as containsTask, but by id, so no DownloadInfo is needed.
        return engine().hasTask(downloadId);
    }

    @Override
    public ErrorHandler getTaskConfig(int downloadId) {
        return engine().getDownloadListener(downloadId);
    }

    @Override
    public DownloadMonitor getTaskStore(int downloadId) {
        return engine().getDownloadMonitor(downloadId);
    }

    @Override
    public ChunkFilterStub getTaskState(int downloadId) {
        return engine().getTaskListener(downloadId);
    }

    @Override
    public void scheduleSegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean main) {
        engine().addListener(downloadId, segmentId, listener, listenerType, main);
    }

    @Override
    public void retrySegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean main) {
        engine().addListenerAsync(downloadId, segmentId, listener, listenerType, main);
    }

    @Override
    public void setTaskRetry(int downloadId, boolean retry) {
        synchronized (retryAllowed) {
            retryAllowed.put(downloadId, retry);
        }
    }

    /** Downloads of this mime type (all when null) with this status (any when null). */
    @Override
    public int countTasks(String mimeType, String status) {
        // Both filters compare as strings: the status argument is matched against the decimal text
        // of o0000OO0(), so passing "-3" counts records whose o0000OO0() is -3; a null argument
        // skips that filter.
        int count = 0;
        for (DownloadInfo info : all()) {
            if ((mimeType == null || mimeType.equals(info.o0Oo0oo()))
                    && (status == null || status.equals(String.valueOf(info.o0000OO0())))) {
                count++;
            }
        }
        return count;
    }

    /** Finished downloads of this mime type. */
    @Override
    public List<DownloadInfo> getTasksByName(String mimeType) {
        return store().getSuccessfulDownloadInfos(mimeType);
    }

    /** Pauses every download. */
    @Override
    public void clearAll() {
        engine().pauseAllTasks();
    }

    @Override
    public boolean addTask(DownloadInfo task) {
        // Null gives false; otherwise the engine's restartTaskIfNeeded result for the id from
        // o00Ooo() is returned.
        return task != null && engine().restartTaskIfNeeded(task.o00Ooo());
    }

    /** Starts again the downloads of these mime types that wait for a network. */
    @Override
    public void removeTasks(List<String> mimeTypes) {
        engine().resumeTasksByTag(mimeTypes);
    }

    @Override
    public void setGlobalFlags(boolean asyncEnabled, boolean notAutoBoot) {
        DownloadComponentManager.setNotAutoBootService(notAutoBoot);
    }

    /** Forgets the download's record and chunks (its files stay). */
    @Override
    public void removeTask(int downloadId) {
        store().removeDownloadInfo(downloadId);
    }

    @Override
    public void replaceSegments(int downloadId, List<b> segments) {
        store().setChunks(downloadId, segments);
    }

    @Override
    public void showNotification(int downloadId, Notification notification) {
        // Without an app context or a notification nothing is posted; the download id is used as
        // the notification id, so a later notification for the same download replaces the earlier
        // one.
        Context context = DownloadComponentManager.getAppContext();
        NotificationManager manager = context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && notification != null) {
            manager.notify(downloadId, notification);
        }
    }

    @Override
    public void setTaskFlag(int downloadId, boolean flag) {
        // Writes the same DownloadManager flag as setProcessFlag, which getTaskStatus reads.
        DownloadManager.getInstance().setFlag(downloadId, flag);
    }

    @Override
    public void updateTaskStatus(int downloadId, int status) {
        // Only a download the engine knows is changed: the status is applied to that same
        // DownloadInfo object through o00OOOoO and the object is then written to the store.
        DownloadInfo info = getDownloadInfo(downloadId);
        if (info != null) {
            info.o00OOOoO(status);
            store().updateDownloadInfo(info);
        }
    }

    @Override
    public void updateTaskProgress(int downloadId, int progress, long speed) {
    }

    @Override
    public void updateTaskBytes(int downloadId, long bytes) {
        engine().updateTaskSize(downloadId, bytes);
    }

    @Override
    public boolean hasPending() {
        // Reads the engine's waitingQueue field directly; true while at least one task waits
        // there.
        return !engine().waitingQueue.isEmpty();
    }

    /** Starts again the failed downloads of these mime types. */
    @Override
    public void pauseTasks(List<String> mimeTypes) {
        engine().pauseTasksByTag(mimeTypes);
    }

    /** Failed downloads of this mime type. */
    @Override
    public List<DownloadInfo> findTasks(String mimeType) {
        return store().getFailedDownloadInfos(mimeType);
    }

    @Override
    public DownloadInfo findTask(String url, String savePath) {
        // The url and save path become an id through resolveConnectionSwitch, which is then looked
        // up in the engine like getDownloadInfo.
        return getDownloadInfo(DownloadComponentManager.resolveConnectionSwitch(url, savePath));
    }

    @Override
    public boolean isWaiting(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        // Null info gives false; otherwise DownloadStatus.isActive judges the value of o0000OO0().
        return info != null && DownloadStatus.isActive(info.o0000OO0());
    }

    @Override
    public boolean isIdle() {
        // A null id list from the engine counts as idle, the same as an empty one; isBusy returns
        // the opposite.
        List<Integer> ids = engine().getTaskIds();
        return ids == null || ids.isEmpty();
    }

    @Override
    public List<DownloadInfo> findTasksByUrl(String url) {
        return engine().getDownloadInfosByUrl(url);
    }

    @Override
    public void pauseTask(int downloadId) {
        engine().pauseTask(downloadId);
    }

    @Override
    public List<DownloadInfo> getAllTasks() {
        return all();
    }

    /** Unfinished downloads of this mime type. */
    @Override
    public List<DownloadInfo> findTasksByTarget(String mimeType) {
        return store().getUnfinishedDownloadInfos(mimeType);
    }

    /** Cancels the download and keeps its finished file. */
    @Override
    public void deleteTask(int downloadId) {
        engine().cancelTask(downloadId, false);
    }

    /** Reloads the records stored by the other side. */
    @Override
    public void resetAll() {
        start();
    }

    @Override
    public List<DownloadInfo> findTasksByDir(String mimeType) {
        return engine().getDownloadInfosByTag(mimeType);
    }

    @Override
    public long getTaskBytes(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        // Unknown downloads report 0 bytes instead of failing.
        return info == null ? 0 : info.o0000oO0();
    }

    @Override
    public boolean isBusy() {
        return !isIdle();
    }

    /** Percent downloaded. */
    @Override
    public int getTaskFlag(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        // Guards the division: an unknown download or a non-positive o0000oO0() gives 0.
        // Multiplying by 100 before dividing keeps integer precision, e.g. Oooo0oO() 250 and
        // o0000oO0() 1000 give 250*100/1000 = 25, where dividing first would give 0.
        if (info == null || info.o0000oO0() <= 0) {
            return 0;
        }
        return (int) (info.Oooo0oO() * 100 / info.o0000oO0());
    }

    @Override
    public void recoverTasks() {
        // Recovery is handed to DownloadUtils with the app context held by
        // DownloadComponentManager.
        DownloadUtils.resumeUnfinishedTasks(DownloadComponentManager.getAppContext());
    }

    @Override
    public boolean hasStarted() {
        return true;
    }

    @Override
    public void updateChunk(int downloadId, int chunkIndex, long currentOffset) {
        store().updateChunk(downloadId, chunkIndex, currentOffset);
    }

    @Override
    public void removeAllChunks(int downloadId) {
        store().removeAllChunks(downloadId);
    }

    @Override
    public List<DownloadInfo> getDownloadInfoList(String url) {
        return store().getDownloadInfoList(url);
    }

    @Override
    public void setProcessFlag(int downloadId, boolean flag) {
        DownloadManager.getInstance().setFlag(downloadId, flag);
    }

    /** Removes the download's files, record and chunks. */
    @Override
    public void deleteTasksByDir(int downloadId) {
        // The info is fetched from the engine first because removeAllFiles is given the
        // DownloadInfo, not the id; the store removal afterwards uses only the id.
        DownloadInfo info = getDownloadInfo(downloadId);
        DownloadUtils.removeAllFiles(info);
        store().removeDownloadTaskData(downloadId);
    }
}
