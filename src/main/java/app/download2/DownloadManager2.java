/*
 * Declares the task manager the download code uses to read and update task records (DownloadInfo),
 * their segments (model type b) and chunk offsets. It also covers task status, pause and retry
 * flags, listener registration and notifications. Many methods are keyed by an int download id.
 * Batch removal and pausing take string ids instead, and several lookups take a url, name, keyword
 * or directory string. DownloadComponentFactory.getDownloadManager returns a new
 * DownloadManagerImpl on each call, so two calls yield two separate instances.
 */
package app.download2;

import android.app.Notification;

import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.List;

import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadEventListener;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.ErrorHandler;

import app.download.task.DownloadTask;

public interface DownloadManager2 {
     boolean containsTask(DownloadInfo downloadInfo);

     void updateTask(DownloadInfo downloadInfo);

     boolean isRunning(int downloadId);

     DownloadInfo getDownloadInfo(int downloadId);

     List<b> getSegments(int downloadId);

     /**
      * Progress is addressed by download id, segment id and chunk index together, and
      * updateSegmentStatus uses the same three keys to set a status value.
      */
     void updateSegmentProgress(int downloadId, int segmentId, int chunkIndex, long curBytes);

     void cancelTask(int downloadId);

     void updateSegmentStatus(int downloadId,int segmentId,int chunkIndex,int status);

     void updateSegments(int downloadId,List<b> segments);

     void saveSegment(b segment);

     boolean isTaskFinished(int downloadId);

     int getTaskStatus(int downloadId);

     void setTaskListener(int downloadId, ErrorHandler handler);

     void addTaskContext(DownloadTask downloadTask);

     boolean isPaused(int downloadId);

     void setPaused(int downloadId, boolean paused);

     /**
      * startSegment, scheduleSegment and retrySegment all take a segment id plus a listener and
      * its g group; only startSegment takes two booleans instead of one.
      */
     void startSegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean hasMain, boolean hasSub);

     void resumeTask(int downloadId);

     void startTask(DownloadTask downloadTask);

     void stopTask(int downloadId);

     void registerListener(DownloadEventListener listener);

     boolean isStarted(int downloadId);

     ErrorHandler getTaskConfig(int downloadId);

     DownloadMonitor getTaskStore(int downloadId);

     ChunkFilterStub getTaskState(int downloadId);

     void scheduleSegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean main);

     void retrySegment(int downloadId, int segmentId, DownloadConfigListener listener, g listenerType, boolean main);

     void setTaskRetry(int downloadId, boolean retry);

     int countTasks(String keyword, String status);

     List<DownloadInfo> getTasksByName(String name);

     void clearAll();

     boolean addTask(DownloadInfo task);

     /**
      * removeTasks and pauseTasks identify tasks by string ids, unlike the int ids used by the
      * single-task methods.
      */
     void removeTasks(List<String> taskIds);

     void setGlobalFlags(boolean boolValue,boolean boolValue2);

     void removeTask(int downloadId);

     /**
      * replaceSegments and updateSegments share one signature: a download id with a list of b
      * segments.
      */
     void replaceSegments(int downloadId, List<b> segments);

     void showNotification(int downloadId, Notification notification);

     void setTaskFlag(int downloadId, boolean flag);

     void updateTaskStatus(int downloadId, int status);

     void updateTaskProgress(int downloadId, int progress,long speed);

     void updateTaskBytes(int downloadId, long bytes);

     boolean hasPending();

     void pauseTasks(List<String> taskIds);

     List<DownloadInfo> findTasks(String keyword);

     DownloadInfo findTask(String url, String name);

     boolean isWaiting(int downloadId);

     boolean isIdle();

     List<DownloadInfo> findTasksByUrl(String name);

     void pauseTask(int downloadId);

     List<DownloadInfo> getAllTasks();

     List<DownloadInfo> findTasksByTarget(String name);

     void deleteTask(int downloadId);

     void resetAll();

     List<DownloadInfo> findTasksByDir(String status);

     long getTaskBytes(int downloadId);

     boolean isBusy();

     int getTaskFlag(int downloadId);

     void recoverTasks();

     boolean hasStarted();

     void updateChunk(int downloadId, int chunkIndex, long currentOffset);

     void removeAllChunks(int downloadId);

     List<DownloadInfo> getDownloadInfoList(String url);

     void setProcessFlag(int downloadId, boolean flag);

     void deleteTasksByDir(int downloadId);
}
