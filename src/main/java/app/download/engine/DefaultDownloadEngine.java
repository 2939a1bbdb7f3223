/*
 * Tracks running downloads in a static DownloadTaskPool and offers static helpers over the chunk
 * executor from DownloadComponentManager. storeTask wraps each DownloadTask in a
 * DownloadTaskRunnable and adds it to the pool; the lookups and removals query or take from that
 * pool by download id. Each construction replaces the static pool, so all instances share
 * whichever pool was created last.
 */
package app.download.engine;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import app.download.log.DownloadLogger;

import download.status.DownloadStatus;

import app.download2.DownloadComponentManager;

import app.worker.DownloadTaskRunnable;
import app.worker.DownloadTaskPool;

import app.download.task.DownloadTask;

/**
 * 表示下载队列的队列对象，提供增减和查询操作，以符合下载队列的定义
 */
public class DefaultDownloadEngine extends AbsDownloadEngine {

    /**
     * 下载队列
     */
    public static DownloadTaskPool downloadQueue;

    public DefaultDownloadEngine() {
        downloadQueue = new DownloadTaskPool();
    }

    /**
     * 执行任何类型的Task
     * @return 所有的执行结果
     */
    public static List<Future> submitTasks(List<Runnable> tasks){
        ExecutorService executor = DownloadComponentManager.getChunkExecutor();
        // Futures are kept in submission order, and pollUnstartedTask later walks them in that
        // order.
        List<Future> futureList = new ArrayList<Future>(tasks.size());
        for (Runnable task : tasks) {
            futureList.add(executor.submit(task));
        }
        return futureList;
    }

    /**
     * Finds the first future in list order that is still waiting in the chunk executor's queue,
     * removes it from both the queue and futureList, and returns it as a Runnable. This works
     * because ThreadPoolExecutor queues the FutureTask that submit returns. Returns null for an
     * empty list, an empty queue, an executor that is not a ThreadPoolExecutor, or any error,
     * which is logged.
     */
    public static Runnable pollUnstartedTask(List<Future> futureList) {
        if (futureList == null || futureList.isEmpty()) {
            return null;
        }
        try {
            final ExecutorService executorService =
                    DownloadComponentManager.getChunkExecutor();
            if (executorService instanceof ThreadPoolExecutor) {
                final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorService;
                final Queue<Runnable> queue = threadPoolExecutor.getQueue();
                if (queue == null || queue.isEmpty()) {
                    return null;
                }
                Runnable unStartTask = null;
                Iterator<Future> iterator = futureList.iterator();
                while (iterator.hasNext()) {
                    Future future = iterator.next();
                    if (future instanceof Runnable) {
                        if (queue.remove(future)) {
                            unStartTask = (Runnable) future;
                            break;
                        }
                    }
                }
                if (unStartTask != null) {
                    futureList.remove(unStartTask);
                }
                return unStartTask;
            }
        } catch (Throwable throwable) {
            DownloadLogger.warn("DefaultDownloadEngine", "getUnstartedTask() error: " + throwable.toString());
        }
        return null;
    }

    public static void invokeAllTasks(List<Callable<Object>> tasks) throws InterruptedException {
        ExecutorService executor = DownloadComponentManager.getChunkExecutor();
        if (executor != null) {
            // Blocks until every task finishes; with no executor it returns at once and nothing
            // runs.
            executor.invokeAll(tasks);
        }
    }

    @Override
    public List<Integer> getTaskIds() {
        return downloadQueue.getTaskIds();
    }

    @Override
    public void onSizeUpdated(int downloadId, long size) {
        if (downloadQueue == null) {
            return;
        }
        downloadQueue.setTaskProgress(downloadId, size);
    }

    @Override
    public void storeTask(int downloadId, DownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }
        DownloadLogger.debug("DownloadTask", "start doDownload for task : " + downloadId);
        // The runnable is given the handler that this class inherits from AbsDownloadEngine.
        DownloadTaskRunnable task = new DownloadTaskRunnable(downloadTask, handler);
        downloadQueue.addTask(task);
    }

    @Override
    public void notifyListenerChanged(DownloadTaskRunnable task) {
        if (downloadQueue == null) {
            return;
        }
        downloadQueue.removeTask(task);
    }

    @Override
    public boolean isTaskRunning(int downloadId) {
        if (downloadQueue == null) {
            return false;
        }
        // A task counts as running only if the pool has it and its stored status is downloading. A
        // pool entry whose status says otherwise is taken out of the pool before false is
        // returned.
        if (!downloadQueue.isTaskActive(downloadId)) {
            return false;
        }
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo == null) {
            return false;
        }
        if (!DownloadStatus.isDownloading(downloadInfo.o0000OO0())) {
            removeTaskFromStore(downloadId);
            return false;
        }
        return true;
    }

    @Override
    public void removeTaskFromStore(int downloadId) {
        if (downloadQueue == null) {
            return;
        }
        downloadQueue.takeTask(downloadId);
    }

    @Override
    public DownloadTaskRunnable getTaskGroup(int downloadId) {
        if (downloadQueue == null) {
            return null;
        }
        return downloadQueue.takeTask(downloadId);
    }
}
