/*
 * Exposes the download service's remote interface by handing each incoming binder call to one
 * DownloadManager2 object created with this binder. When that field holds nothing, the call
 * returns false, null or 0 instead. Most methods pass their arguments straight through. Others
 * first convert them: callbacks, params, configs and listeners go through AidlWrappers, and
 * priorities go through DownloadUtils.convertType. Objects coming back from the delegate are
 * turned into their remote types the same way. Two methods, getStatus and setIgnoreNetwork, skip
 * the field and use the process-wide DownloadManager singleton instead.
 */
package app.download.engine;

import android.app.Notification;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.List;

import setupBrightnessWindow.ChunkFilter;
import setupBrightnessWindow.DownloadConfig;
import setupBrightnessWindow.DownloadFileInfo;
import setupBrightnessWindow.RequestParams;
import setupBrightnessWindow.TaskState;

import app.download.task.AidlListener;
import app.download2.DownloadManager;
import app.download2.DownloadManager2;
import app.download.impl.DownloadManagerImpl;
import app.download2.DownloadService;

import download.util.AidlWrappers;
import download.util.DownloadUtils;

/**
 * Binder that forwards remote download service calls to the local download handler.
 * Calls are ignored, or return a default value, when no handler is present.
 */
public class DownloadBinder extends DownloadService.DownloadServiceStub {
    public static final String TAG = DownloadBinder.class.getSimpleName();
    /**
     * Built once per binder in the field initializer with true passed to DownloadManagerImpl, so
     * each binder instance owns a separate manager object that every guarded method below reads.
     */
    public final DownloadManager2 downloadManager = new DownloadManagerImpl(true);


    /**
     * The result is whatever containsTask reports for downloadInfo; nothing else is done here, and
     * without a delegate the answer is false.
     */
    @Override
    public boolean enqueue(DownloadInfo downloadInfo) throws RemoteException {
        if (downloadManager == null) {
            return false;
        } else {
            return downloadManager.containsTask(downloadInfo);
        }
    }

    /**
     * Returns the delegate's isRunning answer for id, or false when the field is empty.
     */
    @Override
    public boolean cancel(int id) throws RemoteException {
        return downloadManager == null ? false : downloadManager.isRunning(id);
    }

    @Override
    public DownloadInfo getDownloadInfo(int downloadId) throws RemoteException {
        return downloadManager == null ? null : downloadManager.getDownloadInfo(downloadId);
    }

    /**
     * Returns the delegate's segment list unchanged; a missing delegate yields null rather than an
     * empty list, so callers must handle null separately.
     */
    @Override
    public List<b> getChunks(int taskId) throws RemoteException {
        return downloadManager == null ? null : downloadManager.getSegments(taskId);
    }

    /**
     * Hands the chunk index, its status code and its downloaded byte count to
     * updateSegmentProgress in that order.
     */
    @Override
    public void updateChunk(int taskId, int chunkIndex, int status, long downloadBytes) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.updateSegmentProgress(taskId, chunkIndex, status, downloadBytes);
    }

    /**
     * Clearing the chunks of a download is carried out by the delegate's cancelTask for that id.
     */
    @Override
    public void clearChunks(int downloadId) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.cancelTask(downloadId);
    }

    /**
     * Both status codes are forwarded, current first and previous second, to updateSegmentStatus
     * for the given chunk index.
     */
    @Override
    public void updateStatus(int downloadId, int chunkIndex, int currentStatus, int previousStatus) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.updateSegmentStatus(downloadId, chunkIndex, currentStatus, previousStatus);
    }

    /**
     * The whole incoming list is handed to replaceSegments in a single call rather than chunk by
     * chunk.
     */
    @Override
    public void setChunks(int downloadId, List<b> downloadChunks) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.replaceSegments(downloadId, downloadChunks);
    }

    /**
     * A single chunk is passed to saveSegment; no id is given separately, so the chunk object
     * itself carries whatever identifies its task.
     */
    @Override
    public void addChunk(b downloadChunk) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.saveSegment(downloadChunk);
    }

    /**
     * This removal request reaches the delegate as a resumeTask call for the same id.
     */
    @Override
    public void deleteTask(int downloadId) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.resumeTask(downloadId);
    }

    /**
     * Reads getFlag from the DownloadManager singleton instead of the field, so there is no null
     * guard and the answer comes from shared state outside this binder.
     */
    @Override
    public int getStatus(int downloadId) throws RemoteException {
        return DownloadManager.getInstance().getFlag(downloadId);
    }

    /**
     * The && short-circuits, so with no delegate the answer is false; otherwise it is the
     * delegate's isPaused result for the id.
     */
    @Override
    public boolean isCompleted(int downloadId) throws RemoteException {
        return downloadManager != null && downloadManager.isPaused(downloadId);
    }

    /**
     * Forwards to setTaskRetry, the same delegate call that setAllowMobile uses, so both remote
     * methods change the same per-task setting.
     */
    @Override
    public void setResumable(int downloadId, boolean enable) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.setTaskRetry(downloadId, enable);
    }

    /**
     * Answers with the delegate's isTaskFinished result, false without a delegate.
     */
    @Override
    public boolean isRunning(int downloadId) throws RemoteException {
        return downloadManager != null && downloadManager.isTaskFinished(downloadId);
    }

    /**
     * A retry request is forwarded as stopTask on the delegate.
     */
    @Override
    public void retry(int downloadId) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.stopTask(downloadId);
    }

    /**
     * Answers with isStarted from the delegate, short-circuiting to false when none exists.
     */
    @Override
    public boolean isPaused(int downloadId) throws RemoteException {
        return downloadManager != null && downloadManager.isStarted(downloadId);
    }

    /**
     * The delegate's task config is converted by AidlWrappers into the remote TaskState type
     * before it crosses the binder.
     */
    @Override
    public TaskState getTaskState(int downloadId) throws RemoteException {
        return downloadManager == null ? null : AidlWrappers.wrapDownloadCallback(downloadManager.getTaskConfig(downloadId));
    }

    /**
     * The task store returned by the delegate is wrapped into a DownloadFileInfo for the caller.
     */
    @Override
    public DownloadFileInfo getFileInfo(int downloadId) throws RemoteException {
        return downloadManager == null ? null : AidlWrappers.wrapUriResolver(downloadManager.getTaskStore(downloadId));
    }

    /**
     * Converts the delegate's task state into a ChunkFilter through
     * AidlWrappers.unwrapChunkFilter.
     */
    @Override
    public ChunkFilter getSegmentInfo(int downloadId) throws RemoteException {
        return downloadManager == null ? null : AidlWrappers.unwrapChunkFilter(downloadManager.getTaskState(downloadId));
    }

    /**
     * Uses the same setTaskRetry call as setResumable, passing enable unchanged.
     */
    @Override
    public void setAllowMobile(int downloadId, boolean enable) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.setTaskRetry(downloadId, enable);
    }

    /**
     * Like getStatus, this writes through the DownloadManager singleton's setFlag and runs even
     * when the field is empty.
     */
    @Override
    public void setIgnoreNetwork(int downloadId, boolean enable) throws RemoteException {
        DownloadManager.getInstance().setFlag(downloadId, enable);
    }

    /**
     * The remote callback is unwrapped into a local listener before setTaskListener attaches it to
     * the task.
     */
    @Override
    public void setTaskState(int downloadId, TaskState callback) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.setTaskListener(downloadId, AidlWrappers.unwrapDownloadCallback(callback));
    }

    /**
     * Wraps params into a task listener and maps the integer priority with
     * DownloadUtils.convertType, then calls retrySegment; type and allowMobile pass through
     * unchanged.
     */
    @Override
    public void startDownload(int downloadId, int type, RequestParams params, int priority, boolean allowMobile) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.retrySegment(downloadId, type, AidlWrappers.wrapTaskListener(params), DownloadUtils.convertType(priority), allowMobile);
    }

    /**
     * Prepares params and priority the same way as startDownload, but calls scheduleSegment
     * instead of retrySegment.
     */
    @Override
    public void restartDownload(int downloadId, int type, RequestParams params, int priority, boolean allowMobile) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.scheduleSegment(downloadId, type, AidlWrappers.wrapTaskListener(params), DownloadUtils.convertType(priority), allowMobile);
    }

    @Override
    public void removeTask(int downloadId) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.removeTask(downloadId);
    }

    @Override
    public boolean isWaiting(int downloadId) throws RemoteException {
        return downloadManager != null && downloadManager.isWaiting(downloadId);
    }

    @Override
    public void pauseTask(int downloadId) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.pauseTask(downloadId);
    }

    @Override
    public void deleteDownload(int downloadId) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.deleteTask(downloadId);
    }

    /**
     * Returns the delegate's byte count for the task, or 0 when there is no delegate, so a 0 here
     * does not prove the task exists.
     */
    @Override
    public long getTaskBytes(int downloadId) throws RemoteException {
        return downloadManager == null ? 0 : downloadManager.getTaskBytes(downloadId);
    }

    @Override
    public int getTaskFlag(int downloadId) throws RemoteException {
        return downloadManager == null ? 0 : downloadManager.getTaskFlag(downloadId);
    }

    /**
     * Both boolean flags keep their order, ignoreCache before isSilentDownload, when handed to
     * startSegment along with the wrapped params and converted priority.
     */
    @Override
    public void startChunkDownload(int downloadId, int chunkId, RequestParams params, int priority, boolean ignoreCache, boolean isSilentDownload) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.startSegment(downloadId, chunkId, AidlWrappers.wrapTaskListener(params), DownloadUtils.convertType(priority), ignoreCache, isSilentDownload);
    }

    /**
     * The config object is wrapped as a progress listener and registered with the delegate rather
     * than stored on this binder.
     */
    @Override
    public void setConfig(DownloadConfig config) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.registerListener(AidlWrappers.wrapProgressListener(config));
    }

    /**
     * Builds a session around the remote listener through AidlWrappers.buildSession and adds it as
     * task context.
     */
    @Override
    public void setDownloadListener(AidlListener listener) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.addTaskContext(AidlWrappers.buildSession(listener));
    }

    @Override
    public void setTaskFlag(int downloadId, boolean enable) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.setTaskFlag(downloadId, enable);
    }

    /**
     * Both strings go to findTask in the same order; null means either that no delegate exists or
     * that the delegate found nothing.
     */
    @Override
    public DownloadInfo findTask(String packageName, String progress) throws RemoteException {
        return downloadManager == null ? null : downloadManager.findTask(packageName, progress);
    }

    @Override
    public List<DownloadInfo> findTasksByUrl(String url) throws RemoteException {
        return downloadManager == null ? null : downloadManager.findTasksByUrl(url);
    }

    @Override
    public List<DownloadInfo> findTasksByDir(String fileName) throws RemoteException {
        return downloadManager == null ? null : downloadManager.findTasksByDir(fileName);
    }

    @Override
    public List<DownloadInfo> findTasksByTarget(String versionName) throws RemoteException {
        return downloadManager == null ? null : downloadManager.findTasksByTarget(versionName);
    }

    @Override
    public boolean hasPending() throws RemoteException {
        return downloadManager != null && downloadManager.hasPending();
    }

    /**
     * Pausing everything is carried out by the delegate's clearAll.
     */
    @Override
    public void pauseAll() throws RemoteException {
        if (downloadManager == null) {
            return;
        }
        downloadManager.clearAll();
    }

    @Override
    public List<DownloadInfo> findTasks(String packageName) throws RemoteException {
        return downloadManager == null ? null : downloadManager.findTasks(packageName);
    }

    @Override
    public boolean isIdle() throws RemoteException {
        return downloadManager != null && downloadManager.isIdle();
    }

    @Override
    public boolean isBusy() throws RemoteException {
        return downloadManager != null && downloadManager.isBusy();
    }

    /**
     * Asks the delegate to restore its tasks; no result is returned to the caller.
     */
    @Override
    public void recoverTasks() throws RemoteException {
        if (downloadManager == null) {
            return;
        }
        downloadManager.recoverTasks();
    }

    @Override
    public List<DownloadInfo> getTasksByName(String title) throws RemoteException {
        return downloadManager == null ? null : downloadManager.getTasksByName(title);
    }

    @Override
    public List<DownloadInfo> getAllTasks() throws RemoteException {
        return downloadManager == null ? null : downloadManager.getAllTasks();
    }

    /**
     * Counts tasks matching both strings; without a delegate the count is 0.
     */
    @Override
    public int countTasks(String packageName, String url) throws RemoteException {
        return downloadManager == null ? 0 : downloadManager.countTasks(packageName, url);
    }

    /**
     * Ids arrive as strings, not ints, and the whole list is forwarded in a single call.
     */
    @Override
    public void pauseTasks(List<String> downloadIds) throws RemoteException {
        if (downloadManager == null) {
            return;
        }
        downloadManager.pauseTasks(downloadIds);
    }

    @Override
    public void removeTasks(List<String> list) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.removeTasks(list);
    }

    /**
     * Returns the delegate's addTask result, or false without a delegate.
     */
    @Override
    public boolean addTask(DownloadInfo downloadInfo) throws RemoteException {
        return downloadManager != null && downloadManager.addTask(downloadInfo);
    }

    /**
     * The notification object is handed to the delegate along with its download id.
     */
    @Override
    public void showNotification(int downloadId, Notification notification) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.showNotification(downloadId, notification);
    }

    /**
     * Always passes true as the first argument to setGlobalFlags; only the second argument comes
     * from the caller.
     */
    @Override
    public void setGlobalFlag(boolean isSilentDownload) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.setGlobalFlags(true, isSilentDownload);
    }

    @Override
    public void updateTaskBytes(int downloadId, long bytes) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.updateTaskBytes(downloadId, bytes);
    }

    /**
     * Forwards the progress value and the last update time for the download.
     */
    @Override
    public void updateTaskProgress(int downloadId, int downloadProgress, long lastUpdateTime) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.updateTaskProgress(downloadId, downloadProgress, lastUpdateTime);
    }

    /**
     * Unlike setChunks, this uses updateSegments, which receives the task id together with the
     * chunk list.
     */
    @Override
    public void updateChunks(int taskId, List<b> downloadChunks) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.updateSegments(taskId, downloadChunks);
    }

    /**
     * The raw status code is passed through to the delegate unchanged.
     */
    @Override
    public void updateTaskStatus(int downloadId, int downloadStatus) throws RemoteException {
        if (downloadManager == null) return;
        downloadManager.updateTaskStatus(downloadId, downloadStatus);
    }
}
