/*
 * Tracks download tasks by integer id across several state maps and moves them from a start to an
 * end state. A start goes through startTask, which either uses waitingQueue or calls tryDownload;
 * tryDownload registers the task in runningTasks and hands it to the subclass through storeTask.
 * Progress messages reach onMessage on the main-looper handler, which dispatches them to MAIN and
 * NOTIFICATION listeners and then lets onStatusChanged move the task into failedTasks,
 * pausedTasks, finishedTasks or cachedTasks and advance the queue. Cancelling posts listener
 * callbacks to the main thread and clears stored data on a pool thread. The engine's own monitor
 * guards the maps in its synchronized methods and in onMessage.
 */
package app.download.engine;

import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.a;
import com.ss.android.socialbase.downloader.constants.f;
import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.i.h;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import download.status.DownloadStatus;

import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.ErrorHandler;
import setupBrightnessWindow.ChunkFilterStub;

import app.download2.DownloadComponentManager;
import app.download2.DownloadDao;
import app.download2.DownloadManagerProxy;
import app.download2.DownloadTaskHandler;
import app.download2.EventCallback;

import app.download.log.DownloadLogger;

import showFloatMessage.DownloadNotifier;

import app.worker.DownloadTaskRunnable;
import app.worker.WeakHandler;

import download.util.DownloadUtils;
import download.util.DownloadFlags;
import download.util.ListenerNotifier;

import app.download.task.DownloadTask;

import app.settings.DownloadSettings;

import download.notify.NotifyManager;

/**
 * Receives the handler's messages through onMessage. Subclasses supply persistence of a started
 * task, the running check, id listing and group lookup through the abstract methods, and this
 * class keeps the in-memory bookkeeping around them.
 */
public abstract class AbsDownloadEngine implements WeakHandler.MessageListener {
    /**
     * Lookups by id through getDownloadInfo try this store before the in-memory maps, so a stored
     * record wins over the object held by a running task.
     */
    public final DownloadDao downloadDao = DownloadComponentManager.getCacheStore();
    /**
     * Bound to the main looper with this engine as listener, so every Runnable posted here and
     * every message handled in onMessage runs on the main thread.
     */
    public final WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * Id to the task registered by tryDownload; entries leave through removeTaskListener when
     * onStatusChanged sees an end state.
     */
    public final SparseArray<DownloadTask> runningTasks = new SparseArray<>();
    /**
     * This map and the three below are filled by onStatusChanged from runningTasks and emptied for
     * an id by tryDownload before a new run.
     */
    public final SparseArray<DownloadTask> pausedTasks = new SparseArray<>();
    public final SparseArray<DownloadTask> failedTasks = new SparseArray<>();
    public final SparseArray<DownloadTask> finishedTasks = new SparseArray<>();
    public final SparseArray<DownloadTask> cachedTasks = new SparseArray<>();
    /**
     * Id to a map from task key to task, filled by cacheSameTaskListener; onMessage uses it when a
     * message carries a non-zero key in arg2.
     */
    public final SparseArray<SparseArray<DownloadTask>> sameTaskListeners = new SparseArray<>();
    /**
     * Tasks built from stored records, only when DownloadFlags.isEnabled(32768) holds, so handles
     * can be attached before a run; tryDownload merges and removes them.
     */
    public final h<Integer, DownloadTask> pendingTasks = new h<>();
    /**
     * Uptime in milliseconds at which tryDownload registered each id as running.
     */
    public final SparseArray<Long> startTimes = new SparseArray<>();
    /**
     * The head is the task the queue treats as current; onTaskFinished drops it when its id ends
     * and then starts the new head.
     */
    public final LinkedBlockingDeque<DownloadTask> waitingQueue = new LinkedBlockingDeque<>();

    /**
     * Called by tryDownload as its last step, after the task is in runningTasks and startTimes.
     */
    public abstract void storeTask(int i, DownloadTask downloadTask);

    public abstract void notifyListenerChanged(DownloadTaskRunnable taskCallback);

    /**
     * Consulted by tryDownload, enqueueTask and addListenerAndNotify; tryDownload treats a true
     * result as a competing run unless OooO0o0() holds.
     */
    public abstract boolean isTaskRunning(int i);

    /**
     * Called by updateTaskSize after the stored record took the new size, and called even when no
     * record exists.
     */
    public abstract void onSizeUpdated(int i, long j);

    /**
     * Called by pauseTask while it holds both the engine's and the runningTasks monitor.
     */
    public abstract void removeTaskFromStore(int i);

    /**
     * notifyTaskCancel tells SUB listeners of a cancel only when this returns null.
     */
    public abstract DownloadTaskRunnable getTaskGroup(int i);

    /**
     * The ids that pauseAllTasks pauses one by one and that getDownloadInfosByTag filters.
     */
    public abstract List<Integer> getTaskIds();

    /**
     * Checks running, failed, paused, finished and cached in that order and returns the first hit,
     * or null; pendingTasks is not searched.
     */
    private DownloadTask findTask(int downloadId) {
        DownloadTask task = this.runningTasks.get(downloadId);
        if (task == null && (task = this.failedTasks.get(downloadId)) == null && (task = this.pausedTasks.get(downloadId)) == null && (task = this.finishedTasks.get(downloadId)) == null) {
            return this.cachedTasks.get(downloadId);
        }
        return task;
    }

    /**
     * Advances waitingQueue after an id ends. With queue [5, 9] and id 5 ending, 5 is polled and 9
     * goes to tryDownload with alarm reset. If the ended id is not the head, the head is kept and
     * passed to tryDownload anyway.
     */
    private void onTaskFinished(int downloadId) {
        DownloadTask obtained;
        if (!this.waitingQueue.isEmpty() && (obtained = this.waitingQueue.getFirst()) != null && obtained.getTaskId() == downloadId) {
            this.waitingQueue.poll();
        }
        if (!this.waitingQueue.isEmpty() && (obtained = this.waitingQueue.getFirst()) != null) {
            tryDownload(obtained, true);
        }
    }

    /**
     * Runs on the pool thread from notifyTaskCancel; being synchronized, its map changes cannot
     * interleave with the other synchronized methods.
     */
    private synchronized void clearDownloadDataInSubThread(int downloadId, boolean deleteTargetFile) {
        DownloadLogger.d("AbsDownloadEngine", "clearDownloadDataInSubThread::id=" + downloadId + " deleteTargetFile=" + deleteTargetFile);
        try {
            DownloadInfo downloadInfo = this.downloadDao.getDownloadInfo(downloadId);
            if (downloadInfo != null) {
                // True removes every file DownloadUtils knows for the record; false deletes only
                // the file at the path built from o0000o0O() and o0000o0().
                if (deleteTargetFile) {
                    DownloadUtils.removeAllFiles(downloadInfo);
                } else {
                    DownloadUtils.deleteFileByPath(downloadInfo.o0000o0O(), downloadInfo.o0000o0());
                }
                downloadInfo.OooOo0o();
            }
            try {
                // A database failure here is only printed, so the in-memory cleanup below still
                // runs.
                this.downloadDao.removeDownloadTaskData(downloadId);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            // Key 0 and value -4 remove the whole id from runningTasks and sameTaskListeners and
            // let waitingQueue move on.
            onStatusChanged(downloadId, 0, -4);
            if (this.failedTasks.get(downloadId) != null) {
                this.failedTasks.remove(downloadId);
            }
            if (this.pausedTasks.get(downloadId) != null) {
                this.pausedTasks.remove(downloadId);
            }
            // Also dropping any pending task keeps old handles from being merged into a later run
            // of the same id.
            this.pendingTasks.remove(Integer.valueOf(downloadId));
            DownloadSettings.remove(downloadId);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Only reaches a running task; for any other id nothing changes.
     */
    public synchronized void setDownloadListener(int downloadId, ErrorHandler errorHandler) {
        DownloadTask task = this.runningTasks.get(downloadId);
        if (task != null) {
            task.setErrorHandlerDirect(errorHandler);
        }
    }

    /**
     * An empty url gives null. Stored records with this url are returned first; only when there
     * are none are running tasks matched on o0000ooO(), so a non-empty url always gets a list,
     * possibly empty.
     */
    public synchronized List<DownloadInfo> getDownloadInfosByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        List<DownloadInfo> infos = this.downloadDao.getDownloadInfoList(url);
        if (infos != null && !infos.isEmpty()) {
            return infos;
        }
        List<DownloadInfo> infos2 = new ArrayList<>();
        int allSize = this.runningTasks.size();
        for (int i = 0; i < allSize; i++) {
            DownloadTask task = this.runningTasks.valueAt(i);
            if (!(task == null || task.getDownloadInfo() == null || !url.equals(task.getDownloadInfo().o0000ooO()))) {
                infos2.add(task.getDownloadInfo());
            }
        }
        return infos2;
    }

    /**
     * Looks the id up in the state maps and then in pendingTasks, and calls removeTaskHandle for
     * the handle key on the task found; with no task nothing happens.
     */
    public synchronized void addListener(int downloadId, int hashCode, DownloadConfigListener downloadListener, g groupName, boolean isAutoRemove) {
        DownloadTask task = findTask(downloadId);
        if (task == null) {
            task = this.pendingTasks.get(downloadId);
        }
        if (task != null) {
            task.removeTaskHandle(hashCode, downloadListener, groupName, isAutoRemove);
        }
    }

    /**
     * Moves the task for an id between maps by the value passed. -7 and -1 go to failedTasks, 7 to
     * finishedTasks, 8 to cachedTasks, -6 and -3 to pausedTasks; -5 and -2 change nothing.
     * Example: 7 with key 0 stores the running task in finishedTasks, drops the id from
     * runningTasks and sameTaskListeners and starts the next queued task.
     */
    public synchronized void onStatusChanged(int downloadId, int hashCode, int status) {
        DownloadTask task;
        if (status == -7 || status == -1) {
            task = this.runningTasks.get(downloadId);
            if (task != null) {
                // An entry already in failedTasks is kept, so a repeated report does not replace
                // it.
                if (this.failedTasks.get(downloadId) == null) {
                    this.failedTasks.put(downloadId, task);
                }
                // With a non-zero key only that key's entry goes; the running entry stays while
                // other keys remain.
                removeTaskListener(downloadId, hashCode);
            }
            onTaskFinished(downloadId);
        } else if (status != 7) {
            if (status != 8) {
                switch (status) {
                    // Stored under the id even when runningTasks has no entry for it; the queue is
                    // not advanced for -6.
                    case -6:
                        task = this.runningTasks.get(downloadId);
                        this.pausedTasks.put(downloadId, task);
                        removeTaskListener(downloadId, hashCode);
                        return;
                    case -5:
                    case -2:
                        return;
                    // No end-state map takes the task; it only leaves the running bookkeeping
                    // before the queue moves on.
                    case -4:
                        removeTaskListener(downloadId, hashCode);
                        onTaskFinished(downloadId);
                        return;
                    case -3:
                        task = this.runningTasks.get(downloadId);
                        this.pausedTasks.put(downloadId, task);
                        removeTaskListener(downloadId, hashCode);
                        onTaskFinished(downloadId);
                        return;
                    default:
                        return;
                }
            } else {
                // For 8 the task is copied to cachedTasks but stays in runningTasks and
                // sameTaskListeners, since no removal is called here.
                DownloadTask task2 = this.runningTasks.get(downloadId);
                if (!(task2 == null || this.cachedTasks.get(downloadId) != null)) {
                    this.cachedTasks.put(downloadId, task2);
                }
                onTaskFinished(downloadId);
            }
        } else {
            // Value 7 lands here.
            DownloadTask task3 = this.runningTasks.get(downloadId);
            if (task3 != null) {
                if (this.finishedTasks.get(downloadId) == null) {
                    this.finishedTasks.put(downloadId, task3);
                }
                removeTaskListener(downloadId, hashCode);
            }
            onTaskFinished(downloadId);
        }
    }

    /**
     * Attaches the handle to a known task. For a new MAIN or NOTIFICATION listener on a task that
     * is not running, a -3 outcome is replayed as onSuccess and -1 as onFailure with code 1000,
     * posted to the main thread. NOTIFICATION gets the replay only when OooO0oO() holds.
     */
    public synchronized void addListenerAndNotify(int downloadId, int hashCode, final DownloadConfigListener downloadListener, g groupName, boolean isAutoRemove, boolean handleSubThread) {
        final DownloadTask downloadTask = findTask(downloadId);
        if (downloadTask != null) {
            downloadTask.putTaskHandle(hashCode, downloadListener, groupName, isAutoRemove);
            // The handle is already attached above, so the replay below only reaches listeners
            // that ask for it with handleSubThread true.
            final DownloadInfo info = downloadTask.getDownloadInfo();
            if (handleSubThread) {
                if (info != null && !isTaskRunning(downloadId) && (groupName == g.MAIN || groupName == g.NOTIFICATION)) {
                    boolean notifyInstallFinish = groupName == g.NOTIFICATION ? false || info.OooO0oO() : true;
                    if (notifyInstallFinish) {
                        // The value of o0000OO0() is read when the Runnable runs on the main
                        // thread, not when the listener was added, so a change in between decides
                        // which callback fires.
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadListener != null) {
                                    int status = info.o0000OO0();
                                    if (status == -3) {
                                        downloadListener.onSuccess(info);
                                    } else if (status == -1) {
                                        downloadListener.onFailure(info, new BaseException(1000, "try add listener for failed task"));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } else if (DownloadFlags.isEnabled(32768)) {
            // keep listeners for a task that is only known from the database
            DownloadInfo taskInfo = this.downloadDao.getDownloadInfo(downloadId);
            // A record whose o0000OO0() is -3 gets no pending task. Otherwise one pending task per
            // id is created and reused, so repeated calls gather their handles on the same object
            // for tryDownload to merge.
            if (taskInfo != null && taskInfo.o0000OO0() != -3) {
                DownloadTask task = this.pendingTasks.get(downloadId);
                if (task == null) {
                    task = new DownloadTask(taskInfo);
                    this.pendingTasks.put(downloadId, task);
                }
                task.putTaskHandle(hashCode, downloadListener, groupName, isAutoRemove);
            }
        }
    }

    /**
     * Key 0 removes the id entirely. Otherwise, with id 4 holding keys {11, 22}, removing 11
     * leaves 22 and keeps runningTasks; removing 22 then empties the map and drops both entries.
     * With no key map for the id, only the running entry goes.
     */
    private void removeTaskListener(int id, int hashCode) {
        int i = id;
        DownloadLogger.d("AbsDownloadEngine", "removeTask id: " + i + " listener hasCode: " + hashCode);
        if (hashCode == 0) {
            this.runningTasks.remove(i);
            this.sameTaskListeners.remove(i);
            return;
        }
        SparseArray<DownloadTask> taskArray = this.sameTaskListeners.get(i);
        if (taskArray != null) {
            taskArray.remove(hashCode);
            DownloadLogger.d("AbsDownloadEngine", "after downloadTaskWithListenerMap removeTask taskArray.size: " + taskArray.size());
            if (taskArray.size() == 0) {
                this.runningTasks.remove(i);
                this.sameTaskListeners.remove(i);
                return;
            }
            return;
        }
        this.runningTasks.remove(i);
    }

    /**
     * Clears o00O00OOO-style flag through o00O0OOO(false) before routing: any OoooOo0() other than
     * ENQUEUE_NONE goes through waitingQueue, ENQUEUE_NONE starts at once with alarm reset. A null
     * task or info is ignored.
     */
    public synchronized void startTask(DownloadTask downloadTask) {
        if (downloadTask != null) {
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                downloadInfo.o00O0OOO(false);
                if (downloadInfo.OoooOo0() != f.ENQUEUE_NONE) {
                    enqueueTask(downloadTask);
                } else {
                    tryDownload(downloadTask, true);
                }
            }
        }
    }

    /**
     * True only when both o00Oo0o0() and o000oo00() hold; null gives false.
     */
    private boolean isRetryPending(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        if (info.o00Oo0o0()) {
            return info.o000oo00();
        }
        return false;
    }

    /**
     * Restarts failed tasks whose o0Oo0oo() value is in tags. The Wi-Fi check is made only when
     * DownloadFlags.isEnabled(1048576) holds; otherwise isWifi stays true and tasks with
     * o000oOoo() set are not held back.
     */
    public synchronized void pauseTasksByTag(List<String> tags) {
        boolean isWifi = true;
        try {
            if (DownloadFlags.isEnabled(1048576)) {
                isWifi = DownloadUtils.isWifiConnected(DownloadComponentManager.getAppContext());
            }
            // From the end: a restart takes its entry out of failedTasks at once.
            for (int i = this.failedTasks.size() - 1; i >= 0; i--) {
                int keyAt = this.failedTasks.keyAt(i);
                DownloadTask downloadTask = this.failedTasks.get(keyAt);
                if (downloadTask != null) {
                    DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
                    // Skips a task with no info, no o0Oo0oo() value, a value not in tags, or
                    // o000oOoo() set while off Wi-Fi.
                    if (!(downloadInfo == null || downloadInfo.o0Oo0oo() == null || !tags.contains(downloadInfo.o0Oo0oo()) || (downloadInfo.o000oOoo() && !isWifi))) {
                        // Both flags are set before startTask so the run starts with them in
                        // place.
                        downloadInfo.o00O00oO(true);
                        downloadInfo.o00OOOo0(true);
                        startTask(downloadTask);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing unless Wi-Fi is connected; then walks runningTasks and restarts each task whose
     * o0Oo0oo() value is in tags and for which isRetryPending holds.
     */
    public synchronized void resumeTasksByTag(List<String> tags) {
        try {
            if (DownloadUtils.isWifiConnected(DownloadComponentManager.getAppContext())) {
                for (int i = 0; i < this.runningTasks.size(); i++) {
                    int keyAt = this.runningTasks.keyAt(i);
                    DownloadTask downloadTask = this.runningTasks.get(keyAt);
                    if (downloadTask != null) {
                        DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
                        if (!(downloadInfo == null || downloadInfo.o0Oo0oo() == null || !tags.contains(downloadInfo.o0Oo0oo()) || !isRetryPending(downloadInfo))) {
                            downloadInfo.o00O00oO(true);
                            downloadInfo.o00OOOo0(true);
                            startTask(downloadTask);
                            // Set after startTask, which sets the same flag to false first, so the
                            // task ends up with it true.
                            downloadInfo.o00O0OOO(true);
                            // After each restart an event with the values 5 and 2 is sent, when
                            // DownloadManagerProxy has an EventCallback.
                            EventCallback taskStatusManager = DownloadManagerProxy.getInstance(DownloadComponentManager.getAppContext()).getEventCallback();
                            if (taskStatusManager != null) {
                                taskStatusManager.notifyEvent(downloadInfo, 5, 2);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always returns true. Without DownloadFlags.isEnabled(65536) only a running task gets
     * listener callbacks; with it, any state map is searched. Stored state and data are cleared
     * through notifyTaskCancel even when no task is found.
     */
    public synchronized boolean cancelTask(final int id, final boolean clearData) {
        DownloadTask task = this.runningTasks.get(id);
        if (task == null && DownloadFlags.isEnabled(65536)) {
            task = findTask(id);
        }
        if (task != null) {
            // The setting defaults to true, so DownloadTaskHandler.onCancel runs only when a
            // task's settings set it to false.
            if (!DownloadSettings.get(id).getBoolean("fix_on_cancel_call_twice", true)) {
                new DownloadTaskHandler(task, this.handler).onCancel();
            }
            final DownloadInfo downloadInfo = task.getDownloadInfo();
            // Both listener maps are taken now; the posted Runnable locks each map while
            // iterating, so handles added meanwhile on those maps wait for the loop.
            final SparseArray<DownloadConfigListener> groupListeners = task.getGroupListeners(g.MAIN);
            final SparseArray<DownloadConfigListener> notificationListeners = task.getGroupListeners(g.NOTIFICATION);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (groupListeners != null) {
                        synchronized (groupListeners) {
                            for (int i = 0; i < groupListeners.size(); i++) {
                                DownloadConfigListener listener = (DownloadConfigListener) groupListeners.get(groupListeners.keyAt(i));
                                if (listener != null) {
                                    listener.onCancel(downloadInfo);
                                }
                            }
                        }
                    }
                    if (downloadInfo != null && downloadInfo.OooO0oO() && notificationListeners != null) {
                        synchronized (notificationListeners) {
                            for (int i2 = 0; i2 < notificationListeners.size(); i2++) {
                                DownloadConfigListener listener2 = (DownloadConfigListener) notificationListeners.get(notificationListeners.keyAt(i2));
                                if (listener2 != null) {
                                    listener2.onCancel(downloadInfo);
                                }
                            }
                        }
                    }
                }
            });
        }
        // With the flag the stored record is set to -4 whatever its value; without it only while
        // DownloadStatus.isActive holds for it.
        DownloadInfo downloadInfo2 = this.downloadDao.getDownloadInfo(id);
        if (DownloadFlags.isEnabled(65536)) {
            if (downloadInfo2 != null) {
                downloadInfo2.o00OOOoO(-4);
            }
        } else if (downloadInfo2 != null && DownloadStatus.isActive(downloadInfo2.o0000OO0())) {
            downloadInfo2.o00OOOoO(-4);
        }
        notifyTaskCancel(id, clearData);
        return true;
    }

    /**
     * Writes the size into the stored record through o00Oo000, when one exists, and then calls
     * onSizeUpdated in every case.
     */
    public void updateTaskSize(int downloadId, long size) {
        DownloadInfo downloadInfo = this.downloadDao.getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            downloadInfo.o00Oo000(size);
        }
        onSizeUpdated(downloadId, size);
    }

    /**
     * A null id list pauses nothing; each id goes through pauseTask on its own, so one refusal
     * does not stop the rest.
     */
    public void pauseAllTasks() {
        List<Integer> ids = getTaskIds();
        if (ids != null) {
            for (Integer id : ids) {
                pauseTask(id.intValue());
            }
        }
    }

    /**
     * An empty tag gives null. Each id goes through getDownloadInfo, which prefers the stored
     * record, and is kept when its o0Oo0oo() equals the tag.
     */
    public List<DownloadInfo> getDownloadInfosByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        List<DownloadInfo> infos = new ArrayList<>();
        List<Integer> taskIds = getTaskIds();
        Iterator<Integer> iterator = taskIds.iterator();
        while (iterator.hasNext()) {
            DownloadInfo info = getDownloadInfo(iterator.next().intValue());
            if (info != null && tag.equals(info.o0Oo0oo())) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Forwards with handleSubThread true, so a new MAIN or NOTIFICATION handle gets the replay;
     * isMain goes in as isAutoRemove.
     */
    public synchronized void addListenerAsync(int downloadId, int hashCode, DownloadConfigListener downloadListener, g groupName, boolean isMain) {
        addListenerAndNotify(downloadId, hashCode, downloadListener, groupName, isMain, true);
    }

    /**
     * Alarm state is reset on the calling thread. SUB listeners are called and data cleared on a
     * pool thread, and then the notification is removed on the main thread: after the run was
     * stopped and the task left the state maps, so no late notice of the run brings it back. SUB
     * listeners hear of the cancel only when getTaskGroup returns null, but the data is cleared
     * either way.
     */
    public void notifyTaskCancel(final int id, final boolean cleanFile) {
        // Done on the calling thread, before the pool work starts.
        DownloadInfo downloadInfo = this.downloadDao.getDownloadInfo(id);
        if (downloadInfo != null) {
            cancelAlarm(downloadInfo);
        }
        DownloadComponentManager.executeWithPool(new Runnable() {
            @Override
            public void run() {
                if (AbsDownloadEngine.this.getTaskGroup(id) == null) {
                    DownloadTask downloadTask = AbsDownloadEngine.this.findTask(id);
                    if (downloadTask != null) {
                        DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
                        SparseArray<DownloadConfigListener> subNotificationListeners = downloadTask.getGroupListeners(g.SUB);
                        if (subNotificationListeners != null) {
                            synchronized (subNotificationListeners) {
                                for (int i = 0; i < subNotificationListeners.size(); i++) {
                                    DownloadConfigListener listener = (DownloadConfigListener) subNotificationListeners.get(subNotificationListeners.keyAt(i));
                                    if (listener != null) {
                                        listener.onCancel(downloadInfo);
                                    }
                                }
                            }
                        }
                    }
                }
                // Clears files, the stored record and the id's map entries; through
                // onStatusChanged with -4 it also ends the running entry and advances the queue.
                AbsDownloadEngine.this.clearDownloadDataInSubThread(id, cleanFile);
                AbsDownloadEngine.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NotifyManager.getInstance().cancelAndRemove(id);
                    }
                });
            }
        }, false);
    }

    /**
     * Unlike notifyTaskCancel, the notification removal is posted before data is cleared, no
     * listener is called, and removeDownloadRecord leaves runningTasks, sameTaskListeners and
     * waitingQueue unchanged.
     */
    public void cancelTaskInSubThread(final int id, final boolean cleanFile) {
        DownloadInfo downloadInfo = this.downloadDao.getDownloadInfo(id);
        if (downloadInfo != null) {
            cancelAlarm(downloadInfo);
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                NotifyManager.getInstance().cancelAndRemove(id);
            }
        });
        DownloadComponentManager.executeWithPool(new Runnable() {
            @Override
            public void run() {
                AbsDownloadEngine.this.getTaskGroup(id);
                AbsDownloadEngine.this.removeDownloadRecord(id, cleanFile);
            }
        }, false);
    }

    /**
     * Acts only when o0000OO0() is 7 or o0000O00() is not DELAY_RETRY_NONE; then the value becomes
     * 5 and o0000O00() is reset, so a later check here does nothing. Throwables are printed and
     * swallowed.
     */
    private void cancelAlarm(DownloadInfo info) {
        try {
            if (info != null) {
                if (info.o0000OO0() == 7 || info.o0000O00() != com.ss.android.socialbase.downloader.constants.h.DELAY_RETRY_NONE) {
                    info.o00OOOoO(5);
                    info.o0o0Oo(com.ss.android.socialbase.downloader.constants.h.DELAY_RETRY_NONE);
                    DownloadLogger.d("AbsDownloadEngine", "cancelAlarm");
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * A finished task with info returns true whether or not OooO() lets it restart. Otherwise a
     * stored record with OooO() set is restarted as a new task and false is returned; both
     * restarts skip the alarm reset.
     */
    public synchronized boolean restartTaskIfNeeded(int downloadId) {
        DownloadTask task = this.finishedTasks.get(downloadId);
        if (task != null) {
            DownloadInfo info = task.getDownloadInfo();
            if (info != null) {
                if (info.OooO()) {
                    tryDownload(task, false);
                }
                return true;
            }
        }
        DownloadInfo info2 = this.downloadDao.getDownloadInfo(downloadId);
        if (info2 != null && info2.OooO()) {
            tryDownload(new DownloadTask(info2), false);
        }
        return false;
    }

    /**
     * The stored record first; a running task's info only when the store has none, so other state
     * maps are not consulted.
     */
    public synchronized DownloadInfo getDownloadInfo(int downloadId) {
        DownloadInfo info;
        info = this.downloadDao.getDownloadInfo(downloadId);
        if (info == null) {
            DownloadTask task = this.runningTasks.get(downloadId);
            if (task != null) {
                info = task.getDownloadInfo();
            }
        }
        return info;
    }

    /**
     * Returns false at once when the stored value is 11. No stored record: a running task is
     * paused and deleted through DownloadTaskHandler. With a record: value 1 does the same, an
     * active value is set to -2 directly, and any other case returns false, as does an id neither
     * stored nor running.
     */
    public synchronized boolean pauseTask(int downloadId) {
        DownloadLogger.d("AbsDownloadEngine", "pause id=" + downloadId);
        DownloadInfo info = this.downloadDao.getDownloadInfo(downloadId);
        if (info != null && info.o0000OO0() == 11) {
            return false;
        }
        // removeTaskFromStore runs holding the runningTasks monitor in addition to the engine's.
        synchronized (this.runningTasks) {
            removeTaskFromStore(downloadId);
        }
        if (info == null) {
            DownloadTask downloadTask = this.runningTasks.get(downloadId);
            if (downloadTask != null) {
                new DownloadTaskHandler(downloadTask, this.handler).onPauseDelete();
                return true;
            }
        } else {
            // Reset before the value is checked, so a record in the 7 state is changed to 5 here
            // and then falls through to the checks below.
            cancelAlarm(info);
            if (info.o0000OO0() == 1) {
                DownloadTask downloadTask2 = this.runningTasks.get(downloadId);
                if (downloadTask2 != null) {
                    new DownloadTaskHandler(downloadTask2, this.handler).onPauseDelete();
                    return true;
                }
            } else if (DownloadStatus.isActive(info.o0000OO0())) {
                info.o00OOOoO(-2);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true in every case, including when resumeStoredTask finds no task.
     */
    public synchronized boolean resumeTask(int downloadId) {
        DownloadTask downloadTask = this.runningTasks.get(downloadId);
        if (downloadTask != null) {
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                downloadInfo.o00O0OOO(false);
            }
            startTask(downloadTask);
        } else {
            resumeStoredTask(downloadId);
        }
        return true;
    }

    /**
     * Searches running, paused, failed, finished and cached in that order, which differs from
     * findTask's order of failed before paused.
     */
    public synchronized ChunkFilterStub getTaskListener(int downloadId) {
        DownloadTask downloadTask = this.runningTasks.get(downloadId);
        if (downloadTask != null) {
            return downloadTask.getNetworkFactory();
        }
        DownloadTask downloadTask2 = this.pausedTasks.get(downloadId);
        if (downloadTask2 != null) {
            return downloadTask2.getNetworkFactory();
        }
        DownloadTask downloadTask3 = this.failedTasks.get(downloadId);
        if (downloadTask3 != null) {
            return downloadTask3.getNetworkFactory();
        }
        DownloadTask downloadTask4 = this.finishedTasks.get(downloadId);
        if (downloadTask4 != null) {
            return downloadTask4.getNetworkFactory();
        }
        DownloadTask downloadTask5 = this.cachedTasks.get(downloadId);
        if (downloadTask5 != null) {
            return downloadTask5.getNetworkFactory();
        }
        return null;
    }

    /**
     * Only failed and finished tasks can be resumed here; paused and cached ones give false.
     */
    public synchronized boolean resumeStoredTask(int downloadId) {
        DownloadTask downloadTask = this.failedTasks.get(downloadId);
        if (downloadTask == null) {
            downloadTask = this.finishedTasks.get(downloadId);
        }
        if (downloadTask == null) {
            return false;
        }
        DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
        if (downloadInfo != null) {
            downloadInfo.o00O0OOO(false);
        }
        startTask(downloadTask);
        return true;
    }

    /**
     * Same search order as getTaskListener.
     */
    public synchronized ErrorHandler getDownloadListener(int downloadId) {
        DownloadTask downloadTask = this.runningTasks.get(downloadId);
        if (downloadTask != null) {
            return downloadTask.getErrorHandler();
        }
        DownloadTask downloadTask2 = this.pausedTasks.get(downloadId);
        if (downloadTask2 != null) {
            return downloadTask2.getErrorHandler();
        }
        DownloadTask downloadTask3 = this.failedTasks.get(downloadId);
        if (downloadTask3 != null) {
            return downloadTask3.getErrorHandler();
        }
        DownloadTask downloadTask4 = this.finishedTasks.get(downloadId);
        if (downloadTask4 != null) {
            return downloadTask4.getErrorHandler();
        }
        DownloadTask downloadTask5 = this.cachedTasks.get(downloadId);
        if (downloadTask5 != null) {
            return downloadTask5.getErrorHandler();
        }
        return null;
    }

    /**
     * Same search order, returning getFileNamer() of the first task found.
     */
    public synchronized DownloadMonitor getDownloadMonitor(int downloadId) {
        DownloadTask downloadTask = this.runningTasks.get(downloadId);
        if (downloadTask != null) {
            return downloadTask.getFileNamer();
        }
        DownloadTask downloadTask2 = this.pausedTasks.get(downloadId);
        if (downloadTask2 != null) {
            return downloadTask2.getFileNamer();
        }
        DownloadTask downloadTask3 = this.failedTasks.get(downloadId);
        if (downloadTask3 != null) {
            return downloadTask3.getFileNamer();
        }
        DownloadTask downloadTask4 = this.finishedTasks.get(downloadId);
        if (downloadTask4 != null) {
            return downloadTask4.getFileNamer();
        }
        DownloadTask downloadTask5 = this.cachedTasks.get(downloadId);
        if (downloadTask5 != null) {
            return downloadTask5.getFileNamer();
        }
        return null;
    }

    /**
     * Only a running task with info is restarted; o00O0o0o(true) is set before startTask routes
     * it.
     */
    public synchronized void forceRestartTask(int downloadId) {
        DownloadTask task = this.runningTasks.get(downloadId);
        if (task != null) {
            DownloadInfo downloadInfo = task.getDownloadInfo();
            if (downloadInfo != null) {
                downloadInfo.o00O0o0o(true);
                startTask(task);
            }
        }
    }

    /**
     * Only cachedTasks is searched. A task with info returns true even when OooO0o0() is false and
     * nothing is started.
     */
    public synchronized boolean restartReservedTask(int id) {
        DownloadTask downloadTask = this.cachedTasks.get(id);
        if (downloadTask == null) {
            return false;
        }
        DownloadInfo di = downloadTask.getDownloadInfo();
        if (di == null) {
            return false;
        }
        if (di.OooO0o0()) {
            startTask(downloadTask);
        }
        return true;
    }

    /**
     * Id 0 always gives false; only running and failed tasks count, so paused, finished and cached
     * ids do not.
     */
    public synchronized boolean hasTask(int id) {
        boolean z;
        z = false;
        if (id != 0) {
            if (this.runningTasks.get(id) != null || this.failedTasks.get(id) != null) {
                z = true;
            }
        }
        return z;
    }

    /**
     * arg1 is the id, arg2 the task key and what the value passed to listeners and
     * onStatusChanged. A non-BaseException exception is wrapped with code 1000.
     */
    @Override
    public void onMessage(Message msg) {
        DownloadTask downloadTask;
        int taskId = msg.arg1;
        int hasCode = msg.arg2;
        DownloadLogger.d("AbsDownloadEngine", "handleMsg id: " + taskId + " listener hasCode: " + hasCode);
        BaseException exception = null;
        if (msg.obj instanceof BaseException) {
            exception = (BaseException) msg.obj;
        } else if (msg.obj instanceof Exception) {
            exception = new BaseException(1000, (Exception) msg.obj);
        }
        // Lookup, dispatch and the map move happen under the engine's monitor, so no synchronized
        // method sees the task between listener dispatch and its new state.
        synchronized (this) {
            // a non-zero arg2 addresses one of several tasks sharing the same id
            if (hasCode == 0) {
                downloadTask = this.runningTasks.get(taskId);
            } else {
                SparseArray<DownloadTask> taskArray = this.sameTaskListeners.get(taskId);
                if (taskArray != null) {
                    downloadTask = taskArray.get(hasCode);
                } else {
                    // A non-zero key with no key map for the id drops the message without any
                    // dispatch.
                    return;
                }
            }
            if (downloadTask == null) {
                return;
            }
            // Listeners hear the value before onStatusChanged moves the task out of runningTasks.
            notifyListeners(msg.what, exception, downloadTask);
            onStatusChanged(taskId, hasCode, msg.what);
        }
    }

    /**
     * MAIN listeners always get the dispatch with the flag true; NOTIFICATION listeners get true
     * only while the task is running or o000O0() holds.
     */
    private void notifyListeners(int id, BaseException e, DownloadTask downloadTask) {
        if (downloadTask != null) {
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            SparseArray<DownloadConfigListener> groupListeners = downloadTask.getGroupListeners(g.MAIN);
            SparseArray<DownloadConfigListener> notificationListeners = downloadTask.getGroupListeners(g.NOTIFICATION);
            boolean showNotification = false;
            if (downloadTask.isRunning() || downloadInfo.o000O0()) {
                showNotification = true;
            }
            ListenerNotifier.dispatch(id, groupListeners, true, downloadInfo, e);
            ListenerNotifier.dispatch(id, notificationListeners, showNotification, downloadInfo, e);
        }
    }

    /**
     * Runs on the pool thread from cancelTaskInSubThread. Unlike clearDownloadDataInSubThread it
     * calls no onStatusChanged, so running and queue bookkeeping stay as they are.
     */
    private synchronized void removeDownloadRecord(int id, boolean deleteFile) {
        try {
            DownloadInfo downloadInfo2 = this.downloadDao.getDownloadInfo(id);
            if (downloadInfo2 != null) {
                DownloadUtils.removeFile(downloadInfo2, deleteFile);
                downloadInfo2.OooOo0o();
            }
            try {
                // A database failure is only printed so the map cleanup below still runs.
                this.downloadDao.removeDownloadTaskData(id);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            if (this.failedTasks.get(id) != null) {
                this.failedTasks.remove(id);
            }
            if (this.pausedTasks.get(id) != null) {
                this.pausedTasks.remove(id);
            }
            this.pendingTasks.remove(Integer.valueOf(id));
            DownloadSettings.remove(id);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Three ways out of here. An invalid info is reported with error 1003 and nothing else
     * changes. A missing network (only when no_net_opt is 1 and o000OoOO() is false) becomes error
     * 1049 through the handler, on a task registered and recorded first. Otherwise the id is
     * cleared from the other state maps and either registered as running or reported as already
     * running.
     */
    private void tryDownload(DownloadTask downloadTask, boolean needOldTaskClear) {
        if (downloadTask != null) {
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                // An invalid info reports 1003 with its current value of o0000OO0() and leaves
                // every map unchanged.
                if (downloadInfo.o000Oo00()) {
                    DownloadNotifier.notifyStatus(downloadTask.getThreadPoolProvider(), downloadInfo, new BaseException(1003, "downloadInfo is Invalid, url is " + downloadInfo.o0000ooO() + " name is " + downloadInfo.o000OOo() + " savePath is " + downloadInfo.o0000O0()), downloadInfo.o0000OO0());
                    return;
                }
                DownloadSettings config = DownloadSettings.get(downloadInfo.o00Ooo());
                if (config.getInt("no_net_opt", 0) != 1 || DownloadUtils.isNetworkAvailable(DownloadComponentManager.getAppContext()) || downloadInfo.o000OoOO()) {
                    int downloadId = downloadInfo.o00Ooo();
                    // restartTaskIfNeeded passes false, so those restarts keep their alarm state.
                    if (needOldTaskClear) {
                        cancelAlarm(downloadInfo);
                    }
                    // After these removals the id can only be in runningTasks, so a new run never
                    // leaves it in an end-state map too.
                    if (this.failedTasks.get(downloadId) != null) {
                        this.failedTasks.remove(downloadId);
                    }
                    if (this.pausedTasks.get(downloadId) != null) {
                        this.pausedTasks.remove(downloadId);
                    }
                    if (this.finishedTasks.get(downloadId) != null) {
                        this.finishedTasks.remove(downloadId);
                    }
                    if (this.cachedTasks.get(downloadId) != null) {
                        this.cachedTasks.remove(downloadId);
                    }
                    // Proceeds when the subclass sees no run for the id, or when OooO0o0() holds,
                    // which also marks the info with ASYNC_HANDLE_RESTART.
                    if (!isTaskRunning(downloadId) || downloadInfo.OooO0o0()) {
                        DownloadLogger.d("AbsDownloadEngine", "no downloading task :" + downloadId);
                        if (downloadInfo.OooO0o0()) {
                            downloadInfo.o00O00o(a.ASYNC_HANDLE_RESTART);
                        }
                        if (DownloadFlags.isEnabled(32768)) {
                            // Handles gathered on a pending task before this run are copied onto
                            // the task that will run.
                            DownloadTask pendingTask = this.pendingTasks.remove(Integer.valueOf(downloadId));
                            if (pendingTask != null) {
                                downloadTask.mergeFrom(pendingTask);
                            }
                        }
                        long start = SystemClock.uptimeMillis();
                        boolean canAddListener = true;
                        int oldTaskStatus = 0;
                        DownloadInfo oldTaskInfo;
                        // If the running entry for the id has info with an active value, the new
                        // task is reported as joining that run and is not registered; a missing or
                        // inactive entry is replaced below.
                        DownloadTask oldTask = this.runningTasks.get(downloadId);
                        if (oldTask == null || (oldTaskInfo = oldTask.getDownloadInfo()) == null) {
                            canAddListener = false;
                        } else {
                            oldTaskStatus = oldTaskInfo.o0000OO0();
                            if (!DownloadStatus.isActive(oldTaskStatus)) {
                                canAddListener = false;
                            }
                        }
                        DownloadLogger.d("AbsDownloadEngine", "can add listener " + canAddListener + " , oldTaskStatus is :" + oldTaskStatus);
                        if (canAddListener) {
                            downloadTask.reportSameTaskRunning();
                            return;
                        }
                        // Cached before the running entry is set so key-addressed messages find
                        // the task from the first message on.
                        cacheSameTaskListener(downloadTask);
                        this.runningTasks.put(downloadId, downloadTask);
                        this.startTimes.put(downloadId, start);
                        // Last step, so the subclass sees the task already registered and timed.
                        storeTask(downloadId, downloadTask);
                        return;
                    }
                    // The subclass reports a run for the id and OooO0o0() is false: the caller is
                    // told and 1003 is reported.
                    DownloadLogger.d("AbsDownloadEngine", "another task with same id is downloading when tryDownload");
                    downloadTask.reportSameTaskRunning();
                    DownloadNotifier.notifyStatus(downloadTask.getThreadPoolProvider(), downloadInfo, new BaseException(1003, "downloadInfo is isDownloading and addListenerToSameTask is false"), downloadInfo.o0000OO0());
                    return;
                }
                // Without network the task is only reported as joining when a run exists for its
                // id; otherwise it goes to the failure path below.
                DownloadTask activeTask = this.runningTasks.get(downloadInfo.o00Ooo());
                if (isTaskRunning(downloadInfo.o00Ooo()) || (activeTask != null && activeTask.getDownloadInfo() != null && DownloadStatus.isActive(activeTask.getDownloadInfo().o0000OO0()))) {
                    downloadTask.reportSameTaskRunning();
                    return;
                }
                // Registered and recorded as a start is, so the failure reaches its listeners,
                // the store and, once the network returns, the restart of failed downloads.
                cacheSameTaskListener(downloadTask);
                this.runningTasks.put(downloadInfo.o00Ooo(), downloadTask);
                this.downloadDao.updateDownloadInfo(downloadInfo);
                new DownloadTaskHandler(downloadTask, this.handler).onError(new BaseException(1049, "network_not_available"));
            }
        }
    }

    /**
     * An empty queue starts the task and makes it the head. ENQUEUE_TAIL removes any earlier copy
     * of the id, appends the task and starts it through DownloadTaskHandler. Any other mode pauses
     * the head and starts the task; with queue [3] and new id 7, id 3 is paused and the queue
     * becomes [7, 3].
     */
    private void enqueueTask(DownloadTask downloadTask) {
        if (downloadTask != null) {
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                try {
                    if (this.waitingQueue.isEmpty()) {
                        tryDownload(downloadTask, true);
                        this.waitingQueue.put(downloadTask);
                    } else if (downloadInfo.OoooOo0() == f.ENQUEUE_TAIL) {
                        DownloadTask head = this.waitingQueue.getFirst();
                        // Nothing happens when the task is already the head and its id is running.
                        if (head.getTaskId() != downloadTask.getTaskId() || !isTaskRunning(downloadTask.getTaskId())) {
                            Iterator<DownloadTask> iterator = this.waitingQueue.iterator();
                            while (iterator.hasNext()) {
                                DownloadTask task = iterator.next();
                                if (task != null && task.getTaskId() == downloadTask.getTaskId()) {
                                    iterator.remove();
                                    break;
                                }
                            }
                            this.waitingQueue.put(downloadTask);
                            new DownloadTaskHandler(downloadTask, this.handler).start();
                        } else {
                            return;
                        }
                    } else {
                        DownloadTask head2 = this.waitingQueue.getFirst();
                        if (head2.getTaskId() != downloadTask.getTaskId() || !isTaskRunning(downloadTask.getTaskId())) {
                            pauseTask(head2.getTaskId());
                            tryDownload(downloadTask, true);
                            // When the task has the head's id it already is the head, so it is not
                            // added twice.
                            if (head2.getTaskId() != downloadTask.getTaskId()) {
                                this.waitingQueue.putFirst(downloadTask);
                            }
                        } else {
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * A task with key 0 and isEnabled() false is not cached, so its messages need arg2 0 and are
     * found through runningTasks. Otherwise the task is stored under its key, with resolveTaskKey
     * supplying one when getTaskKey is 0.
     */
    private void cacheSameTaskListener(DownloadTask downloadTask) {
        int listenerHashCode = downloadTask.getTaskKey();
        if (listenerHashCode == 0 && downloadTask.isEnabled()) {
            listenerHashCode = downloadTask.resolveTaskKey();
        }
        if (listenerHashCode != 0) {
            SparseArray<DownloadTask> taskArray = this.sameTaskListeners.get(downloadTask.getTaskId());
            if (taskArray == null) {
                taskArray = new SparseArray<>();
                this.sameTaskListeners.put(downloadTask.getTaskId(), taskArray);
            }
            DownloadLogger.d("AbsDownloadEngine", "tryCacheSameTaskWithListenerHashCode id:" + downloadTask.getTaskId() + " listener hasCode:" + listenerHashCode);
            taskArray.put(listenerHashCode, downloadTask);
        }
    }
}
