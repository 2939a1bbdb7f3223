/*
 * Routes download operations for a task id to one of two managers from
 * DownloadEngine.getManager(boolean), one for each process side, and keeps a per-id record of
 * which side owns each task. getHandlerById picks the manager from getDownloadState. startDownload
 * goes through resolveHandler instead, which can move a task's info and segments between the
 * managers before recording the new owner through updateDownloadStatus. Most bulk operations and
 * queries go to both managers, and list queries are merged by id in mergeDownloadInfos. Readiness
 * listeners are kept in a lock-guarded list and get onReady once the true-side manager has
 * started.
 */
package app.download2;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.impls.DownloadHandleService;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.ArrayList;
import java.util.List;

import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadMonitor;

import app.download.task.DownloadTask;
import app.download.engine.DownloadEngine;
import download.util.DownloadFlags;
import download.util.DownloadUtils;

public class DownloadManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    public static volatile DownloadManager instance;
    /**
     * Local owner record per task id: true means the true-side manager, false the other, and no
     * entry means unknown. It is read and written only through the synchronized getFlag and
     * setFlag.
     */
    public volatile SparseArray<Boolean> flagsById = new SparseArray<>();
    /**
     * Bound to the main looper, so delayed starts from startDownload run on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and
     * pauseAllListeners.
     */
    public volatile List<setupBrightnessWindow.DownloadTaskListener> listeners = new ArrayList<>();

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the true-side manager only when the recorded state is 1 and this is not the downloader
     * process. Unknown (-1) and 0 both select the false-side manager.
     */
    public DownloadManager2 getHandlerById(int id) {
        return DownloadEngine.getManager(getDownloadState(id) == 1 && !DownloadUtils.isDownloaderProcess());
    }

    /**
     * Picks the side for a task, moves its state over if another side last handled it, and records
     * the choice. For example, in the main process with preferMain false the target is 0. If the
     * state is 1, the true side is paused and its info and segments are copied to the false side.
     */
    private DownloadManager2 resolveHandler(DownloadTask task) {
        if (task == null) return null;
        DownloadInfo info = task.getDownloadInfo();
        if (info == null) return null;
        // The target is 1 whenever this is the downloader process or any non-main process;
        // otherwise the task's own preference decides.
        boolean preferMain = info.o000o0O();
        boolean isolated = DownloadUtils.isDownloaderProcess() || !DownloadUtils.isMainProcess();
        int target = isolated ? 1 : (preferMain ? 1 : 0);
        // A negative state (unknown, or multi-process unsupported) skips migration entirely.
        int currentState = getDownloadState(info.o00Ooo());
        // The task was last handled by the other process: move its state over before switching.
        if (currentState >= 0 && currentState != target) {
            try {
                if (currentState == 1) {
                    if (DownloadUtils.isMainProcess()) {
                        DownloadEngine.getManager(true).pauseTask(info.o00Ooo());
                        // Reads the info back after pausing so the false side receives the paused
                        // state rather than the caller's copy.
                        DownloadInfo restored = DownloadEngine.getManager(true).getDownloadInfo(info.o00Ooo());
                        if (restored != null) {
                            DownloadEngine.getManager(false).updateTask(restored);
                        }
                        // Segments are copied only when Oooo0OO() exceeds 1 on the restored info.
                        if (restored != null && restored.Oooo0OO() > 1) {
                            List<b> segs = DownloadEngine.getManager(true).getSegments(info.o00Ooo());
                            if (segs != null) {
                                // Copies the list before handing it to the other manager, so the
                                // two sides do not share one segment list.
                                List<b> copied = DownloadUtils.copySegments(segs);
                                DownloadEngine.getManager(false).replaceSegments(info.o00Ooo(), copied);
                            }
                        }
                    }
                } else {
                    if (DownloadUtils.isMainProcess()) {
                        DownloadEngine.getManager(false).pauseTask(info.o00Ooo());
                        List<b> segs = DownloadEngine.getManager(false).getSegments(info.o00Ooo());
                        if (segs != null) {
                            List<b> copied = DownloadUtils.copySegments(segs);
                            DownloadEngine.getManager(true).replaceSegments(info.o00Ooo(), copied);
                        }
                    } else {
                        // Outside the main process the segments are not copied; the task is only
                        // marked as switched and the true side's status is set to 1.
                        task.setProcessSwitched(true);
                        DownloadEngine.getManager(true).updateTaskStatus(info.o00Ooo(), 1);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Records the new owner both locally and, where possible, in the true-side manager, so
        // later getHandlerById calls agree with this choice.
        updateDownloadStatus(info.o00Ooo(), target == 1);
        return DownloadEngine.getManager(target == 1);
    }

    /**
     * Fills result with a first-seen-wins rule keyed by id, so entries from a beat entries from b
     * with the same id, and null entries are skipped. The output follows SparseArray key order,
     * ascending by id. For example, a=[5] and b=[5',3] give [3, 5], where 5 comes from a.
     */
    private List<DownloadInfo> mergeDownloadInfos(List<DownloadInfo> a, List<DownloadInfo> b, SparseArray<DownloadInfo> result) {
        List<DownloadInfo> merged = new ArrayList<>();
        if (a != null) {
            for (DownloadInfo info : a) {
                if (info != null && result.get(info.o00Ooo()) == null) {
                    result.put(info.o00Ooo(), info);
                }
            }
        }
        if (b != null) {
            for (DownloadInfo info : b) {
                if (info != null && result.get(info.o00Ooo()) == null) {
                    result.put(info.o00Ooo(), info);
                }
            }
        }
        for (int i = 0; i < result.size(); i++) {
            merged.add(result.get(result.keyAt(i)));
        }
        return merged;
    }

    public void setDownloadListener(int id, setupBrightnessWindow.ErrorHandler listener) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        handler.setTaskListener(id, listener);
    }

    /**
     * Returns -1 when multi-process is unsupported. It reads the local flag in the downloader
     * process or before the true-side manager has started, and otherwise asks that manager.
     */
    public int getDownloadState(int id) {
        if (!DownloadComponentManager.supportsMultiProcess()) {
            return -1;
        }
        if (DownloadUtils.isDownloaderProcess() || !DownloadEngine.getManager(true).hasStarted()) {
            return getFlag(id);
        }
        return DownloadEngine.getManager(true).getTaskStatus(id);
    }

    public int getDownloadId(String name, String dir) {
        return DownloadComponentManager.resolveConnectionSwitch(name, dir);
    }

    /**
     * Concatenates both sides without merging by id, so a task known to both appears twice. The
     * result is null only when both sides return null.
     */
    public List<DownloadInfo> getDownloadInfoList(String dir) {
        List<DownloadInfo> byDir = DownloadEngine.getManager(false).getDownloadInfoList(dir);
        List<DownloadInfo> byName = DownloadEngine.getManager(true).getDownloadInfoList(dir);
        if (byDir == null && byName == null) return null;
        if (byDir != null && byName != null) {
            List<DownloadInfo> all = new ArrayList<>(byDir);
            all.addAll(byName);
            return all;
        } else {
            return byDir == null ? byName : byDir;
        }
    }

    public void setTotalBytes(int id, long bytes) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        handler.updateTaskBytes(id, bytes);
    }

    public void setDownloadCallback(int id, DownloadConfigListener callback, g preferType, boolean restart) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        // A null callback is passed through with key 0; otherwise its hashCode is the key.
        handler.retrySegment(id, callback == null ? 0 : callback.hashCode(), callback, preferType, restart);
    }

    public void setDownloadCallbackForced(int id, DownloadConfigListener callback, g preferType, boolean restart, boolean from) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        // The callback must be non-null here, since its hashCode is taken.
        handler.startSegment(id, callback.hashCode(), callback, preferType, restart, from);
    }

    /**
     * The local flag is always written first. It is mirrored into the true-side manager only
     * outside the downloader process and once that manager has started.
     */
    public void updateDownloadStatus(int id, boolean suspended) {
        setFlag(id, suspended);
        if (DownloadComponentManager.supportsMultiProcess() && !DownloadUtils.isDownloaderProcess() && DownloadEngine.getManager(true).hasStarted()) {
            DownloadEngine.getManager(true).setProcessFlag(id, suspended);
        }
        // A process that is neither the downloader nor the main one notifies DownloadHandleService
        // with the id, unless skipProcessNotify is set. Start failures are only printed.
        if (!DownloadComponentManager.skipProcessNotify() && !DownloadUtils.isDownloaderProcess() && !DownloadUtils.isMainProcess()) {
            try {
                Intent intent = new Intent(DownloadComponentManager.getAppContext(), DownloadHandleService.class);
                intent.setAction("com.ss.android.downloader.action.PROCESS_NOTIFY");
                intent.putExtra("extra_download_id", id);
                DownloadComponentManager.getAppContext().startService(intent);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public synchronized int getFlag(int id) {
        // Maps the stored flag to 1 or 0, and to -1 when no entry exists for the id.
        return flagsById.get(id) == null ? -1 : (flagsById.get(id) ? 1 : 0);
    }

    public void addListener(setupBrightnessWindow.DownloadTaskListener listener) {
        if (listener == null) return;
        // In the downloader process the listener is told it is ready at once and is not stored, so
        // it gets no later notifications.
        if (DownloadUtils.isDownloaderProcess()) {
            listener.onReady();
            return;
        }
        // When the true-side manager has already started, the listener gets onReady now as well as
        // being stored for later notifications.
        if (DownloadEngine.getManager(true).hasStarted()) {
            listener.onReady();
        }
        synchronized (listeners) {
            // Duplicates are ignored, so one listener is stored at most once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void registerCallback(setupBrightnessWindow.SyncListener listener) {
        DownloadComponentManager.addSyncListener(listener);
    }

    public void cancelDownloads(List<String> keys) {
        DownloadManager2 handler = DownloadEngine.getManager(false);
        if (handler != null) handler.removeTasks(keys);
        DownloadManager2 secondary = DownloadEngine.getManager(true);
        if (secondary != null) secondary.removeTasks(keys);
    }

    public void startDownload(DownloadTask task) {
        // resolveHandler may pause and migrate the task as a side effect even before the start
        // below.
        DownloadManager2 handler = resolveHandler(task);
        if (handler == null) {
            if (task != null) {
                // Reports failure code 1003 to the task's monitor, passing o0000OO0() from the
                // info or 0 when the info is null. A null task is dropped silently.
                showFloatMessage.DownloadNotifier.reportFailure(task.getMonitor(), task.getDownloadInfo(), new BaseException(1003, "tryDownload but getDownloadHandler failed"), task.getDownloadInfo() != null ? task.getDownloadInfo().o0000OO0() : 0);
            }
            return;
        }
        // Delayed tasks start 500 ms later on the main thread through mainHandler, with the
        // handler resolved now.
        if (task.needDelayStart()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.startTask(task);
                }
            }, 500L);
        } else {
            handler.startTask(task);
        }
    }

    public boolean retryDownload(DownloadInfo info) {
        if (info == null) return false;
        DownloadManager2 handler = getHandlerById(info.o00Ooo());
        if (handler == null) return false;
        return handler.addTask(info);
    }

    public DownloadInfo findDownloadInfo(String name, String dir) {
        // The id comes from DownloadComponentManager.resolveConnectionSwitch, and the owning side
        // is then looked up as for any id.
        int id = getDownloadId(name, dir);
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return null;
        return handler.getDownloadInfo(id);
    }

    /**
     * Queries both sides with getTasksByName and merges them by id, giving the false side's entry
     * precedence.
     */
    public List<DownloadInfo> getDownloadsByName(String dir) {
        SparseArray<DownloadInfo> result = new SparseArray<>();
        DownloadManager2 first = DownloadEngine.getManager(false);
        List<DownloadInfo> firstList = (first != null) ? first.getTasksByName(dir) : null;
        DownloadManager2 second = DownloadEngine.getManager(true);
        List<DownloadInfo> secondList = (second != null) ? second.getTasksByName(dir) : null;
        return mergeDownloadInfos(firstList, secondList, result);
    }

    public void unregisterCallback(setupBrightnessWindow.SyncListener listener) {
        DownloadComponentManager.removeSyncListener(listener);
    }

    public void setDownloadCallbackOnly(int id, DownloadConfigListener callback, g preferType, boolean restart) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        // The callback must be non-null, since its hashCode is the key.
        handler.scheduleSegment(id, callback.hashCode(), callback, preferType, restart);
    }

    public void pauseAllListeners() {
        synchronized (listeners) {
            // Holding the lock while calling onReady makes concurrent add or remove calls wait
            // until every listener has been notified.
            for (setupBrightnessWindow.DownloadTaskListener listener : listeners) {
                if (listener != null) listener.onReady();
            }
        }
    }

    public synchronized void setFlag(int id, boolean flag) {
        flagsById.put(id, flag ? true : false);
    }

    public void removeListener(setupBrightnessWindow.DownloadTaskListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public void stopDownloads(List<String> keys) {
        DownloadManager2 a = DownloadEngine.getManager(false);
        if (a != null) a.pauseTasks(keys);
        DownloadManager2 b = DownloadEngine.getManager(true);
        if (b != null) b.pauseTasks(keys);
    }

    public List<DownloadInfo> getDownloadsByUrl(String url) {
        SparseArray<DownloadInfo> result = new SparseArray<>();
        DownloadManager2 a = DownloadEngine.getManager(false);
        List<DownloadInfo> one = a != null ? a.findTasksByUrl(url) : null;
        DownloadManager2 b = DownloadEngine.getManager(true);
        List<DownloadInfo> two = b != null ? b.findTasksByUrl(url) : null;
        return mergeDownloadInfos(one, two, result);
    }

    /**
     * In the main process both managers are updated, and the DownloadFlags check only decides
     * which one goes first. Elsewhere only the resolved handler is updated, and the true side's
     * status for the id is then set to 2.
     */
    public void setDownloadEnabled(int id, boolean enabled) {
        if (DownloadUtils.isMainProcess()) {
            if (DownloadFlags.isEnabled(8388608)) {
                DownloadManager2 handler = DownloadEngine.getManager(true);
                if (handler != null) handler.setTaskFlag(id, enabled);
                DownloadManager2 secondary = DownloadEngine.getManager(false);
                if (secondary != null) secondary.setTaskFlag(id, enabled);
            } else {
                DownloadManager2 handler = DownloadEngine.getManager(false);
                if (handler != null) handler.setTaskFlag(id, enabled);
                DownloadManager2 secondary = DownloadEngine.getManager(true);
                if (secondary != null) secondary.setTaskFlag(id, enabled);
            }
        } else {
            DownloadManager2 handler = getHandlerById(id);
            if (handler != null) handler.setTaskFlag(id, enabled);
            // Called even when no handler resolved.
            DownloadEngine.getManager(true).updateTaskStatus(id, 2);
        }
    }

    public void pauseAll() {
        DownloadManager2 handler = DownloadEngine.getManager(false);
        if (handler != null) handler.clearAll();
        DownloadManager2 secondary = DownloadEngine.getManager(true);
        if (secondary != null) secondary.clearAll();
    }

    public List<DownloadInfo> queryDownloadsByName(String name) {
        SparseArray<DownloadInfo> result = new SparseArray<>();
        DownloadManager2 a = DownloadEngine.getManager(false);
        List<DownloadInfo> one = (a != null) ? a.findTasksByTarget(name) : null;
        DownloadManager2 b = DownloadEngine.getManager(true);
        List<DownloadInfo> two = (b != null) ? b.findTasksByTarget(name) : null;
        return mergeDownloadInfos(one, two, result);
    }

    public void pauseDownload(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        handler.pauseTask(id);
    }

    public boolean isRunning(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return false;
        return handler.isRunning(id);
    }

    public List<DownloadInfo> queryDownloadsByTag(String tag) {
        SparseArray<DownloadInfo> result = new SparseArray<>();
        DownloadManager2 a = DownloadEngine.getManager(false);
        List<DownloadInfo> one = (a != null) ? a.findTasksByDir(tag) : null;
        DownloadManager2 b = DownloadEngine.getManager(true);
        List<DownloadInfo> two = (b != null) ? b.findTasksByDir(tag) : null;
        return mergeDownloadInfos(one, two, result);
    }

    public void setDownloadPreferred(int id, boolean preferred) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        handler.setPaused(id, preferred);
    }

    public boolean isServiceAlive() {
        return DownloadComponentManager.isHttpServiceAvailable();
    }

    /**
     * Merges the task lists of both sides by id, giving the false side's entry precedence.
     */
    public List<DownloadInfo> getAllDownloadInfos() {
        SparseArray<DownloadInfo> result = new SparseArray<>();
        DownloadManager2 a = DownloadEngine.getManager(false);
        List<DownloadInfo> one = (a != null) ? a.getAllTasks() : null;
        DownloadManager2 b = DownloadEngine.getManager(true);
        List<DownloadInfo> two = (b != null) ? b.getAllTasks() : null;
        return mergeDownloadInfos(one, two, result);
    }

    public boolean isDownloadActive(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return false;
        return handler.isWaiting(id);
    }

    public void cancelDownload(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        handler.cancelTask(id);
    }

    public void stopDownload(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        handler.deleteTask(id);
    }

    public boolean hasActiveDownloads() {
        // Only the false-side manager is consulted; the true side's activity never makes this
        // return true.
        DownloadManager2 handler = DownloadEngine.getManager(false);
        return handler != null ? handler.isBusy() : false;
    }

    public long getTotalBytes(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return 0L;
        return handler.getTaskBytes(id);
    }

    /**
     * Returns the handler's getTaskFlag value, or 0 when no handler resolves.
     */
    public int getDownloadProgress(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return 0;
        return handler.getTaskFlag(id);
    }

    public void resumeDownload(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return;
        handler.resumeTask(id);
    }

    public setupBrightnessWindow.ErrorHandler getDownloadListener(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return null;
        return handler.getTaskConfig(id);
    }

    public DownloadInfo getDownloadInfo(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return null;
        return handler.getDownloadInfo(id);
    }

    public setupBrightnessWindow.ChunkFilterStub getDownloadConfig(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return null;
        return handler.getTaskState(id);
    }

    public boolean isDownloadFinished(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return false;
        return handler.isTaskFinished(id);
    }

    /**
     * An id of 0 is ignored. Setting the flag to true makes later local reads of getDownloadState
     * return 1, so getHandlerById can select the true side, before that manager's resetAll runs.
     */
    public void prepareDownload(int id) {
        if (id == 0) return;
        setFlag(id, true);
        DownloadManager2 handler = DownloadEngine.getManager(true);
        if (handler == null) return;
        handler.resetAll();
    }

    public DownloadMonitor getDownloadConnection(int id) {
        DownloadManager2 handler = getHandlerById(id);
        if (handler == null) return null;
        return handler.getTaskStore(id);
    }

    public void deleteCacheFiles(int id) {
        // Applied to both sides, since either may hold entries for this id.
        DownloadManager2 handler = DownloadEngine.getManager(false);
        if (handler != null) handler.deleteTasksByDir(id);
        DownloadManager2 secondary = DownloadEngine.getManager(true);
        if (secondary != null) secondary.deleteTasksByDir(id);
    }
}
