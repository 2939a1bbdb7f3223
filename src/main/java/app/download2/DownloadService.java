/*
 * Lists the binder calls that the downloader's independent process answers. They cover queueing
 * and cancelling downloads, reading and rewriting their chunk lists, pausing, restarting, retrying
 * and removing tasks, finding tasks by url, folder, name or package, and pushing byte counts,
 * progress and status back. Every method of the interface declares RemoteException.
 * DownloadServiceStub is the only implemented part: it is the Binder and the interface at once,
 * and asInterface hands that same object back.
 */
package app.download2;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import app.download.task.AidlListener;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;
import java.util.List;
import setupBrightnessWindow.ChunkFilter;
import setupBrightnessWindow.DownloadConfig;
import setupBrightnessWindow.DownloadFileInfo;
import setupBrightnessWindow.RequestParams;
import setupBrightnessWindow.TaskState;

/**
 * The binder interface of the independent process's downloads (answered by DownloadBinder); calls
 * within this app reach the stub object itself.
 */
public interface DownloadService extends IInterface {
    /**
     * enqueue and addTask both take a whole record and answer with a boolean.
     */
    boolean enqueue(DownloadInfo downloadInfo) throws RemoteException;
    boolean cancel(int id) throws RemoteException;
    DownloadInfo getDownloadInfo(int downloadId) throws RemoteException;
    /**
     * getChunks, setChunks, addChunk, updateChunks and clearChunks work on the library's b chunk
     * objects of one download.
     */
    List<b> getChunks(int taskId) throws RemoteException;
    void updateChunk(int taskId, int chunkIndex, int status, long downloadBytes) throws RemoteException;
    void clearChunks(int downloadId) throws RemoteException;
    void updateStatus(int downloadId, int chunkIndex, int currentStatus, int previousStatus) throws RemoteException;
    void setChunks(int downloadId, List<b> downloadChunks) throws RemoteException;
    void addChunk(b downloadChunk) throws RemoteException;
    void deleteTask(int downloadId) throws RemoteException;
    int getStatus(int downloadId) throws RemoteException;
    boolean isCompleted(int downloadId) throws RemoteException;
    void setResumable(int downloadId, boolean enable) throws RemoteException;
    boolean isRunning(int downloadId) throws RemoteException;
    void retry(int downloadId) throws RemoteException;
    boolean isPaused(int downloadId) throws RemoteException;
    TaskState getTaskState(int downloadId) throws RemoteException;
    DownloadFileInfo getFileInfo(int downloadId) throws RemoteException;
    ChunkFilter getSegmentInfo(int downloadId) throws RemoteException;
    void setAllowMobile(int downloadId, boolean enable) throws RemoteException;
    void setIgnoreNetwork(int downloadId, boolean enable) throws RemoteException;
    void setTaskState(int downloadId, TaskState callback) throws RemoteException;
    /**
     * startDownload and restartDownload share one parameter list. startChunkDownload takes a chunk
     * id in place of the type, and two flags in place of allowMobile.
     */
    void startDownload(int downloadId, int type, RequestParams params, int priority, boolean allowMobile) throws RemoteException;
    void restartDownload(int downloadId, int type, RequestParams params, int priority, boolean allowMobile) throws RemoteException;
    void removeTask(int downloadId) throws RemoteException;
    boolean isWaiting(int downloadId) throws RemoteException;
    void pauseTask(int downloadId) throws RemoteException;
    void deleteDownload(int downloadId) throws RemoteException;
    long getTaskBytes(int downloadId) throws RemoteException;
    int getTaskFlag(int downloadId) throws RemoteException;
    void startChunkDownload(int downloadId, int chunkId, RequestParams params, int priority, boolean ignoreCache, boolean isSilentDownload) throws RemoteException;
    void setConfig(DownloadConfig config) throws RemoteException;
    void setDownloadListener(AidlListener listener) throws RemoteException;
    void setTaskFlag(int downloadId, boolean enable) throws RemoteException;
    DownloadInfo findTask(String packageName, String progress) throws RemoteException;
    List<DownloadInfo> findTasksByUrl(String url) throws RemoteException;
    List<DownloadInfo> findTasksByDir(String fileName) throws RemoteException;
    List<DownloadInfo> findTasksByTarget(String versionName) throws RemoteException;
    boolean hasPending() throws RemoteException;
    void pauseAll() throws RemoteException;
    List<DownloadInfo> findTasks(String packageName) throws RemoteException;
    boolean isIdle() throws RemoteException;
    boolean isBusy() throws RemoteException;
    void recoverTasks() throws RemoteException;
    List<DownloadInfo> getTasksByName(String title) throws RemoteException;
    List<DownloadInfo> getAllTasks() throws RemoteException;
    int countTasks(String packageName, String url) throws RemoteException;
    void pauseTasks(List<String> downloadIds) throws RemoteException;
    void removeTasks(List<String> list) throws RemoteException;
    boolean addTask(DownloadInfo downloadInfo) throws RemoteException;
    void showNotification(int downloadId, Notification notification) throws RemoteException;
    void setGlobalFlag(boolean isSilentDownload) throws RemoteException;
    void updateTaskBytes(int downloadId, long bytes) throws RemoteException;
    void updateTaskProgress(int downloadId, int downloadProgress, long lastUpdateTime) throws RemoteException;
    void updateChunks(int taskId, List<b> downloadChunks) throws RemoteException;
    void updateTaskStatus(int downloadId, int downloadStatus) throws RemoteException;

    /**
     * Implements only asBinder; every call of the interface is left to a subclass.
     */
    abstract class DownloadServiceStub extends Binder implements DownloadService {
        @Override
        public IBinder asBinder() {
            // The stub is its own interface, so nothing stands between a caller in this process
            // and the implementation.
            return this;
        }

        /**
         * A plain cast, with no local-interface query and no proxy. A null binder gives null. Any
         * binder that is not a DownloadService object, such as one from another process, makes the
         * cast throw ClassCastException.
         */
        public static DownloadService asInterface(IBinder binder) {
            return (DownloadService) binder;
        }
    }
}
