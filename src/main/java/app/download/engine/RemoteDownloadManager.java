/*
 * Wraps a DownloadService binder proxy and maps each DownloadManager2 method onto one binder
 * method whose name need not match: containsTask calls enqueue, isRunning calls cancel, resumeTask
 * calls deleteTask. The binder's name, not the interface's, says what runs on the far side. Each
 * forwarding call catches only RemoteException and hands it to failed. A value-returning call then
 * gives a fixed default: false for booleans, null for objects and lists, 0 for counts, bytes and
 * flags, -1 for the status, and true for isIdle. The static bind sets up the connection and hands
 * a new instance to BookIdeaData.
 */
package app.download.engine;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.List;

import app.download.task.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.DownloadManager2;
import app.download2.DownloadService;
import download.util.AidlWrappers;
import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadEventListener;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.ErrorHandler;

/**
 * The independent process's downloads seen from this one: each call goes over that side's
 * DownloadBinder (bound from the downloader's DownloadService), listeners and tasks crossing in
 * AidlWrappers. A call the binder does not serve, or that fails, answers as an empty side.
 */
public class RemoteDownloadManager implements DownloadManager2 {
    /**
     * Every forwarding call goes through this proxy, and it is fixed at construction, so a new
     * connection needs a new instance, which bind creates.
     */
    public final DownloadService remote;

    public RemoteDownloadManager(DownloadService remote) {
        this.remote = remote;
    }

    /** Binds the independent download service; once bound, BookIdeaData's calls go over it. */
    public static void bind(final BookIdeaData data) {
        // Without an application context no bind is attempted, and the binding flag stays as it
        // was.
        Context context = DownloadComponentManager.getAppContext();
        // The fields are checked and set under data's monitor, so concurrent calls start at most
        // one bind; an existing manager or a bind still in flight makes the call return.
        synchronized (data) {
            if (context == null || data.remote != null || data.binding) {
                return;
            }
            data.binding = true;
        }
        // BIND_AUTO_CREATE creates the downloader's service if it is not running; the outcome
        // arrives later through the callbacks below.
        context.bindService(new Intent(context, com.ss.android.socialbase.downloader.downloader.DownloadService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // A binder that does not implement DownloadService is dropped, and
                        // clearing the flag lets a later bind call try again.
                        if (!(service instanceof DownloadService)) {
                            data.binding = false;
                            return;
                        }
                        // The new manager reaches BookIdeaData only through onConnected.
                        data.onConnected(new RemoteDownloadManager(DownloadService.DownloadServiceStub.asInterface(service)));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Clearing both fields lets the next bind call start a fresh connection.
                        data.remote = null;
                        data.binding = false;
                    }
                }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only prints the trace; each caller then returns its own default, so a failed call looks like
     * an empty answer rather than an error.
     */
    public static void failed(RemoteException e) {
        e.printStackTrace();
    }

    /**
     * Answers with the binder's enqueue result for this info.
     */
    @Override
    public boolean containsTask(DownloadInfo downloadInfo) {
        try {
            return remote.enqueue(downloadInfo);
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    /** Not served by the binder. */
    @Override
    public void updateTask(DownloadInfo downloadInfo) {
    }

    /**
     * Forwards to the binder's cancel and answers with its result.
     */
    @Override
    public boolean isRunning(int downloadId) {
        try {
            return remote.cancel(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    /**
     * Null both when the far side has no such task and when the call fails.
     */
    @Override
    public DownloadInfo getDownloadInfo(int downloadId) {
        try {
            return remote.getDownloadInfo(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * Reads the far side's chunks through getChunks.
     */
    @Override
    public List<b> getSegments(int downloadId) {
        try {
            return remote.getChunks(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * All four values cross unchanged to updateChunk.
     */
    @Override
    public void updateSegmentProgress(int downloadId, int segmentId, int chunkIndex, long curBytes) {
        try {
            remote.updateChunk(downloadId, segmentId, chunkIndex, curBytes);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Forwards to clearChunks for the id.
     */
    @Override
    public void cancelTask(int downloadId) {
        try {
            remote.clearChunks(downloadId);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Forwards to updateStatus with the same ids and status.
     */
    @Override
    public void updateSegmentStatus(int downloadId, int segmentId, int chunkIndex, int status) {
        try {
            remote.updateStatus(downloadId, segmentId, chunkIndex, status);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Forwards to updateChunks; replaceSegments uses setChunks instead.
     */
    @Override
    public void updateSegments(int downloadId, List<b> segments) {
        try {
            remote.updateChunks(downloadId, segments);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Forwards the single chunk to addChunk.
     */
    @Override
    public void saveSegment(b segment) {
        try {
            remote.addChunk(segment);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Answers with the binder's isRunning for the id.
     */
    @Override
    public boolean isTaskFinished(int downloadId) {
        try {
            return remote.isRunning(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    /**
     * -1 marks a failed call, apart from any status the far side returns.
     */
    @Override
    public int getTaskStatus(int downloadId) {
        try {
            return remote.getStatus(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return -1;
        }
    }

    /**
     * The handler crosses wrapped by wrapDownloadCallback; getTaskConfig unwraps the far side's
     * answer with the matching unwrapDownloadCallback.
     */
    @Override
    public void setTaskListener(int downloadId, ErrorHandler handler) {
        try {
            remote.setTaskState(downloadId, AidlWrappers.wrapDownloadCallback(handler));
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Same path as startTask: the task crosses as a session.
     */
    @Override
    public void addTaskContext(DownloadTask downloadTask) {
        startTask(downloadTask);
    }

    /**
     * Answers with the binder's isCompleted for the id.
     */
    @Override
    public boolean isPaused(int downloadId) {
        try {
            return remote.isCompleted(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    /** Not served by the binder. */
    @Override
    public void setPaused(int downloadId, boolean paused) {
    }

    /**
     * The listener is wrapped with a flag that is true for every type but g.SUB. The type itself
     * crosses as its ordinal, so listenerType must not be null and both sides must order g's
     * constants alike.
     */
    @Override
    public void startSegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean hasMain, boolean hasSub) {
        try {
            remote.startChunkDownload(downloadId, segmentId, AidlWrappers.wrapTaskListenerOn(listener, listenerType != g.SUB),
                    listenerType.ordinal(), hasMain, hasSub);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Forwards to the binder's deleteTask for the id.
     */
    @Override
    public void resumeTask(int downloadId) {
        try {
            remote.deleteTask(downloadId);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /** The task crosses as a session: its info, settings and listeners. */
    @Override
    public void startTask(DownloadTask downloadTask) {
        try {
            remote.setDownloadListener(AidlWrappers.wrapSession(downloadTask));
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Forwards to the binder's retry for the id.
     */
    @Override
    public void stopTask(int downloadId) {
        try {
            remote.retry(downloadId);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * The listener is converted by unwrapProgressListener and sent through setConfig.
     */
    @Override
    public void registerListener(DownloadEventListener listener) {
        try {
            remote.setConfig(AidlWrappers.unwrapProgressListener(listener));
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Answers with the binder's isPaused for the id.
     */
    @Override
    public boolean isStarted(int downloadId) {
        try {
            return remote.isPaused(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    /**
     * Returns the far side's getTaskState answer unwrapped into an ErrorHandler.
     */
    @Override
    public ErrorHandler getTaskConfig(int downloadId) {
        try {
            return AidlWrappers.unwrapDownloadCallback(remote.getTaskState(downloadId));
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * Converts the binder's getFileInfo answer with unwrapUriResolver.
     */
    @Override
    public DownloadMonitor getTaskStore(int downloadId) {
        try {
            return AidlWrappers.unwrapUriResolver(remote.getFileInfo(downloadId));
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * Converts the binder's getSegmentInfo answer with wrapChunkFilter.
     */
    @Override
    public ChunkFilterStub getTaskState(int downloadId) {
        try {
            return AidlWrappers.wrapChunkFilter(remote.getSegmentInfo(downloadId));
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * Goes to restartDownload, with the same listener wrapping and ordinal rule as startSegment.
     */
    @Override
    public void scheduleSegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean main) {
        try {
            remote.restartDownload(downloadId, segmentId, AidlWrappers.wrapTaskListenerOn(listener, listenerType != g.SUB),
                    listenerType.ordinal(), main);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Goes to startDownload, with the same listener wrapping and ordinal rule as startSegment.
     */
    @Override
    public void retrySegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean main) {
        try {
            remote.startDownload(downloadId, segmentId, AidlWrappers.wrapTaskListenerOn(listener, listenerType != g.SUB),
                    listenerType.ordinal(), main);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * The flag crosses to setResumable.
     */
    @Override
    public void setTaskRetry(int downloadId, boolean retry) {
        try {
            remote.setResumable(downloadId, retry);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Zero on failure, the same as a real count of none.
     */
    @Override
    public int countTasks(String keyword, String status) {
        try {
            return remote.countTasks(keyword, status);
        } catch (RemoteException e) {
            failed(e);
            return 0;
        }
    }

    @Override
    public List<DownloadInfo> getTasksByName(String name) {
        try {
            return remote.getTasksByName(name);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * Forwards to the binder's pauseAll.
     */
    @Override
    public void clearAll() {
        try {
            remote.pauseAll();
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public boolean addTask(DownloadInfo task) {
        try {
            return remote.addTask(task);
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    @Override
    public void removeTasks(List<String> taskIds) {
        try {
            remote.removeTasks(taskIds);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Only notAutoBoot crosses; asyncEnabled is not sent.
     */
    @Override
    public void setGlobalFlags(boolean asyncEnabled, boolean notAutoBoot) {
        try {
            remote.setGlobalFlag(notAutoBoot);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public void removeTask(int downloadId) {
        try {
            remote.removeTask(downloadId);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public void replaceSegments(int downloadId, List<b> segments) {
        try {
            remote.setChunks(downloadId, segments);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * The notification is sent with the id to the far side's showNotification.
     */
    @Override
    public void showNotification(int downloadId, Notification notification) {
        try {
            remote.showNotification(downloadId, notification);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public void setTaskFlag(int downloadId, boolean flag) {
        try {
            remote.setTaskFlag(downloadId, flag);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public void updateTaskStatus(int downloadId, int status) {
        try {
            remote.updateTaskStatus(downloadId, status);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public void updateTaskProgress(int downloadId, int progress, long speed) {
        try {
            remote.updateTaskProgress(downloadId, progress, speed);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public void updateTaskBytes(int downloadId, long bytes) {
        try {
            remote.updateTaskBytes(downloadId, bytes);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public boolean hasPending() {
        try {
            return remote.hasPending();
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    @Override
    public void pauseTasks(List<String> taskIds) {
        try {
            remote.pauseTasks(taskIds);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public List<DownloadInfo> findTasks(String keyword) {
        try {
            return remote.findTasks(keyword);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    @Override
    public DownloadInfo findTask(String url, String name) {
        try {
            return remote.findTask(url, name);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    @Override
    public boolean isWaiting(int downloadId) {
        try {
            return remote.isWaiting(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    /**
     * Unlike the other boolean queries, a failed call reports true here.
     */
    @Override
    public boolean isIdle() {
        try {
            return remote.isIdle();
        } catch (RemoteException e) {
            failed(e);
            return true;
        }
    }

    @Override
    public List<DownloadInfo> findTasksByUrl(String name) {
        try {
            return remote.findTasksByUrl(name);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    @Override
    public void pauseTask(int downloadId) {
        try {
            remote.pauseTask(downloadId);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    @Override
    public List<DownloadInfo> getAllTasks() {
        try {
            return remote.getAllTasks();
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    @Override
    public List<DownloadInfo> findTasksByTarget(String name) {
        try {
            return remote.findTasksByTarget(name);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * Forwards to the binder's deleteDownload.
     */
    @Override
    public void deleteTask(int downloadId) {
        try {
            remote.deleteDownload(downloadId);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /** Not served by the binder. */
    @Override
    public void resetAll() {
    }

    @Override
    public List<DownloadInfo> findTasksByDir(String status) {
        try {
            return remote.findTasksByDir(status);
        } catch (RemoteException e) {
            failed(e);
            return null;
        }
    }

    /**
     * Zero on failure, the same as a task with no bytes.
     */
    @Override
    public long getTaskBytes(int downloadId) {
        try {
            return remote.getTaskBytes(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return 0;
        }
    }

    @Override
    public boolean isBusy() {
        try {
            return remote.isBusy();
        } catch (RemoteException e) {
            failed(e);
            return false;
        }
    }

    @Override
    public int getTaskFlag(int downloadId) {
        try {
            return remote.getTaskFlag(downloadId);
        } catch (RemoteException e) {
            failed(e);
            return 0;
        }
    }

    @Override
    public void recoverTasks() {
        try {
            remote.recoverTasks();
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /**
     * Answers true without a binder call, whatever the far side's state.
     */
    @Override
    public boolean hasStarted() {
        return true;
    }

    /** Not served by the binder. */
    @Override
    public void updateChunk(int downloadId, int chunkIndex, long currentOffset) {
    }

    /** Not served by the binder. */
    @Override
    public void removeAllChunks(int downloadId) {
    }

    /** Not served by the binder. */
    @Override
    public List<DownloadInfo> getDownloadInfoList(String url) {
        return null;
    }

    /**
     * The flag crosses to setIgnoreNetwork for the id.
     */
    @Override
    public void setProcessFlag(int downloadId, boolean flag) {
        try {
            remote.setIgnoreNetwork(downloadId, flag);
        } catch (RemoteException e) {
            failed(e);
        }
    }

    /** Not served by the binder. */
    @Override
    public void deleteTasksByDir(int downloadId) {
    }
}
