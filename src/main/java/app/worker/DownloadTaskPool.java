/*
 * Keeps download runnables by download id and hands each to an executor chosen from its download's
 * executor group. addTask registers a runnable and submits it. stopTask cancels a runnable and
 * takeTask pauses one; both also remove it from its executor's queue and unregister it. removeTask
 * only unregisters it. Every read and write of tasks happens while holding the
 * DownloadTaskPool.class monitor, which all instances share. Entries whose isRunning() is false
 * are pruned by stopTask, getTaskIds and takeTask, and by addTask once its counter reaches 500.
 */
package app.worker;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.exception.BaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.download2.DownloadComponentManager;
import app.settings.DownloadSettings;
import download.util.DownloadFlags;
import download.util.DownloadUtils;
import showFloatMessage.DownloadNotifier;

/*** 管理下载任务的执行与取消 ***/
public class DownloadTaskPool {
    // 存储下载任务的映射关系（DownloadID -> 任务对象）
    public volatile SparseArray<DownloadTaskRunnable> tasks =
            new SparseArray<>(); // 在可能有多个线程同时修改 tasks 数组的情况下，可以使用 volatile + 同步块 synchronized

    // 静态线程池
    public static ExecutorService EXECUTOR = new ThreadPoolExecutor(
            2,				// corePoolSize
            2,				// maximumPoolSize
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new NamedThreadFactory("Download_OP_Thread")
    );

    /**
     * Guarded by the class lock in addTask and reset to 0 whenever that method prunes.
     */
    public int taskCount = 0;  // 添加任务的次数，用于定期清理已结束的任务

    /**
     * Uses the shared two-thread EXECUTOR, not the per-download executors used by addTask. Its
     * queue is unbounded, so extra work waits instead of being rejected.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Ids are collected in one pass and removed in a second, so the indices read by keyAt do not
     * change mid-loop. Callers hold the class lock, and each failure is printed before the pass
     * continues.
     */
    private void removeFinishedTasks() {
        try {
            List<Integer> keys = new ArrayList<>();
            for (int i = 0; i < tasks.size(); i++) {
                int key = tasks.keyAt(i);
                DownloadTaskRunnable task = tasks.get(key);
                if (!task.isRunning()) {
                    keys.add(key);
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                try {
                    Integer key = keys.get(i);
                    if (key != null) {
                        tasks.remove(key);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The prune runs first, so an entry that is no longer running is dropped without cancel(); an
     * unknown id does nothing.
     */
    public void stopTask(int downloadId) {
        synchronized (DownloadTaskPool.class) {
            removeFinishedTasks();
            DownloadTaskRunnable task = tasks.get(downloadId);
            if (task != null) {
                task.cancel();
                cancelInExecutor(task);
                tasks.remove(downloadId);
            }
        }
    }

    /**
     * 从线程池中移除任务
     */
    private void cancelInExecutor(DownloadTaskRunnable task) {
        // Picks the executor by the same OoooOoo() rule as addTask (3 serial, 4 custom mix,
        // otherwise mix) so that remove() targets the queue the runnable was put in. remove() only
        // drops a runnable that is still waiting. A running one is interrupted through its Future
        // only when pause_with_interrupt is on, the only case in which addTask stores a Future.
        if (task == null) {
            return;
        }
        try {
            ExecutorService executorService =
                    DownloadComponentManager.getMixExecutor();
            app.download.task.DownloadTask downloadTask = task.getTask();
            if (downloadTask != null && downloadTask.getDownloadInfo() != null) {
                switch (downloadTask.getDownloadInfo().OoooOoo()) {
                    case 3:
                        executorService = DownloadComponentManager.getSerialExecutor();
                        break;
                    case 4:
                        executorService = DownloadComponentManager.getCustomMixExecutor();
                        break;
                }
            }
            if (executorService != null && executorService instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorService;
                threadPoolExecutor.remove(task);
                if (DownloadSettings.get(task.getTaskId()).getBoolean("pause_with_interrupt", false)) {
                    Future future = task.getFuture();
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 获取所有未结束任务的 id
     */
    public List<Integer> getTaskIds() {
        // After the prune, ids are taken from each remaining runnable's getTaskId(), in
        // SparseArray key order.
        synchronized (DownloadTaskPool.class) {
            removeFinishedTasks();
            List<Integer> taskIds = new ArrayList<>();
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTaskRunnable task = tasks.get(tasks.keyAt(i));
                if (task != null) {
                    taskIds.add(task.getTaskId());
                }
            }
            return taskIds;
        }
    }

    public void setTaskProgress(int downloadId, long progress) {
        // Reads under the class lock.
        DownloadTaskRunnable task;
        synchronized (DownloadTaskPool.class) {
            task = tasks.get(downloadId);
        }
        // setProgress is called outside the lock, so a runnable removed in the meantime still
        // receives the value.
        if (task != null) {
            task.setProgress(progress);
        }
    }

    public void addTask(DownloadTaskRunnable task){
        // prepare() runs before the runnable is registered or submitted.
        task.prepare();
        synchronized (DownloadTaskPool.class) {
            // Example: after 500 counted adds, the next add prunes instead of counting itself and
            // resets the counter to 0.
            if( taskCount >= 500) {
                removeFinishedTasks();
                taskCount = 0;
            } else {
                taskCount++;
            }

            // put replaces any runnable already stored under the same id without cancelling it.
            tasks.put(task.getTaskId(), task);
        }

        app.download.task.DownloadTask downloadTask = task.getTask();

        try {
            ExecutorService mixExecutor = DownloadComponentManager.getMixExecutor();
            if (downloadTask != null && downloadTask.getDownloadInfo() != null) {
                // Plugin downloads are moved into executor group 3 while divide_plugin from
                // getEmpty() is 1 (its default), so the switch below sends them to the serial
                // executor.
                if ("mime_type_plg".equals(downloadTask.getDownloadInfo().o0Oo0oo()) && DownloadSettings.getEmpty().getInt("divide_plugin", 1) == 1) {
                    downloadTask.getDownloadInfo().oOO00O("executor_group", 3);
                }
                switch (downloadTask.getDownloadInfo().OoooOoo()) {
                    case 3:
                        mixExecutor = DownloadComponentManager.getSerialExecutor();
                        break;
                    case 4:
                        mixExecutor = DownloadComponentManager.getCustomMixExecutor();
                        break;
                    default:
                        break;
                }
            }
            if (mixExecutor != null) {
                // With pause_with_interrupt the Future is kept for cancelInExecutor to interrupt;
                // execute() keeps none.
                if (DownloadSettings.get(task.getTaskId()).getBoolean("pause_with_interrupt", false)) {
                    task.setFuture(mixExecutor.submit(task));
                } else {
                    mixExecutor.execute(task);
                }
            } else {
                // A null executor is reported as failure 1003 instead of being thrown.
                DownloadNotifier.notifyFailed(downloadTask.getThreadPoolProvider(),
                        downloadTask.getDownloadInfo(),
                        new BaseException(
                                1003,
                                "execute failed cpu thread executor service is null"),
                        downloadTask.getDownloadInfo() != null ? downloadTask.getDownloadInfo().o0000OO0() : 0);
            }
        } catch(Exception e){
            // Submission errors, including rejection, and OutOfMemoryError are reported as 1003
            // failures with different messages. In both cases the runnable stays registered in
            // tasks.
            if (downloadTask != null) {
                DownloadNotifier.notifyFailed(downloadTask.getThreadPoolProvider(),
                        downloadTask.getDownloadInfo(),
                        new BaseException(
                                1003,
                                DownloadUtils.getErrorMessage(e,"DownloadThreadPoolExecute")),
                        downloadTask.getDownloadInfo() != null ? downloadTask.getDownloadInfo().o0000OO0() : 0);
            }
            e.printStackTrace();
        } catch(OutOfMemoryError e){
            if (downloadTask != null) {
                DownloadNotifier.notifyFailed(downloadTask.getThreadPoolProvider(), downloadTask.getDownloadInfo(),
                        new BaseException(
                                1003,
                                "execute OOM"),
                        downloadTask.getDownloadInfo() != null ? downloadTask.getDownloadInfo().o0000OO0() : 0);
            }
            e.printStackTrace();
        }
    }

    /**
     * Like stopTask, but pauses instead of cancelling and returns the removed runnable. It returns
     * null when the id is absent or was just pruned as no longer running.
     */
    public DownloadTaskRunnable takeTask(int downloadId) {
        synchronized (DownloadTaskPool.class) {
            removeFinishedTasks();
            DownloadTaskRunnable task = tasks.get(downloadId);
            if (task != null) {
                task.pause();
                cancelInExecutor(task);
                tasks.remove(downloadId);
            } else {
                return null;
            }
            return task;
        }
    }

    public boolean isTaskActive(int downloadId) {
        synchronized (DownloadTaskPool.class) {
            if (tasks == null || tasks.size() <= 0) {
                return false;
            }
            DownloadTaskRunnable task = tasks.get(downloadId);
            // An entry that is present but not running counts as inactive, and it is not pruned
            // here.
            return task != null && task.isRunning();
        }
    }

    public void removeTask(DownloadTaskRunnable task) {
        if (task == null) {
            return;
        }
        synchronized (DownloadTaskPool.class) {
            try {
                // Flag 524288 removes by identity, so only this exact runnable is dropped even if
                // another has since been stored under its id. Without the flag, whatever sits at
                // its id is removed.
                if (DownloadFlags.isFlagEnabled(524288)) {
                    int index = tasks.indexOfValue(task);
                    if (index >= 0) {
                        tasks.removeAt(index);
                    }
                } else {
                    tasks.remove(task.getTaskId());
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
