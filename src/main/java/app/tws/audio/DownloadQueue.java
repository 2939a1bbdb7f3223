/*
 * Runs TwsDownload tasks in FIFO order with at most maxRunning active at once. addTask rejects
 * invalid tasks, attaches a QueueListener and appends the task to pendingTasks. startNext then
 * prunes stopped entries from runningTasks through countRunning and starts the head of the queue
 * if a slot is free. When a task finishes or fails, its QueueListener calls advance, which runs
 * startNext again, so the queue drains one slot at a time. Both lists are guarded by the queue's
 * own monitor.
 */
package app.tws.audio;

import android.text.TextUtils;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Tws.data.TwsDownload;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 下载管理类
 *
 */
public class DownloadQueue {

    public LinkedList<TwsDownload> pendingTasks = new LinkedList<>();
    public List<TwsDownload> runningTasks = new ArrayList<>();
    public int maxRunning;
    public static final int DEFAULT_MAX_RUNNING = 3;

    public DownloadQueue() {
        maxRunning = DEFAULT_MAX_RUNNING;
    }

    /**
     * A task passes only if it and its download info are non-null and both the temp file path and
     * the URL are non-empty; anything else returns true.
     */
    private boolean isInvalid(TwsDownload task) {
        if (task != null && task.mDownloadInfo != null && !TextUtils.isEmpty(task.mDownloadInfo.mTmpFilePath)
                && !TextUtils.isEmpty(task.mDownloadInfo.mDownloadURL)) {
            return false;
        }
        return true;
    }

    /**
     * Counts entries whose isRunning() is true and removes null or stopped ones as it goes; if
     * anything throws, it returns the count reached so far.
     */
    private synchronized int countRunning() {
        int running = 0;
        try {
            if (runningTasks == null) {
                return 0;
            }
            // Walks backwards so that remove(i) does not shift the indexes still to be visited.
            for (int i = runningTasks.size() - 1; i > -1; i--) {
                if (runningTasks.get(i) != null) {
                    if (runningTasks.get(i).isRunning()) {
                        running = running + 1;
                    } else {
                        runningTasks.remove(i);
                    }
                } else {
                    runningTasks.remove(i);
                }
            }
        } catch (Throwable e) {
        }
        return running;
    }

    /**
     * Starts at most one task per call; with maxRunning 3 and two live tasks the head starts, with
     * three nothing happens until a listener calls advance.
     */
    private synchronized void startNext() {
        int curRunningCount = countRunning();
        if ((curRunningCount >= maxRunning) || (pendingTasks == null) || pendingTasks.isEmpty()) {
            return;
        }

        TwsDownload task = pendingTasks.removeFirst();

        // An invalid head is reported through its own onError and dropped; the recursive call then
        // tries the next one, one level per invalid task.
        if (isInvalid(task)) {
            if (task != null) {
                task.onError();
            }
            startNext();
            return;
        }

        if (runningTasks == null) {
            runningTasks = new ArrayList<TwsDownload>();
        }
        LOG.D("TWS", "任务启动 : fileSavePath = " + task.mDownloadInfo.filePathName + "   taskCount = " + pendingTasks.size());
        task.start();
        // Tracked here so that later countRunning calls see it, and pruned once its isRunning()
        // turns false.
        runningTasks.add(task);
    }

    /**
     * Returns false without queueing an invalid task; otherwise the task may already be started
     * before this returns if a slot is free.
     */
    public synchronized boolean addTask(TwsDownload task) {
        if (isInvalid(task)) {
            return false;
        }
        if (pendingTasks == null) {
            pendingTasks = new LinkedList<>();
        }
        // Lets this task pull the next pending one when it finishes or fails.
        task.addDownloadListener(new QueueListener(this));
        pendingTasks.addLast(task);
        LOG.D("TWS", "addTask : fileSavePath = " + task.mDownloadInfo.filePathName + "   taskCount = " + pendingTasks.size());
        startNext();
        return true;
    }

    /**
     * Cancels every non-null pending and running task and empties both lists; QueueListener
     * ignores onCancel, so cancelling starts no further task.
     */
    public synchronized void cancelAll() {

        if (pendingTasks != null) {
            int pendingTaskSize = pendingTasks.size();
            for (int i = 0; i < pendingTaskSize; i++) {
                if (pendingTasks.get(i) != null) {
                    pendingTasks.get(i).cancel();
                }
            }
            pendingTasks.clear();
        }

        if (runningTasks != null) {
            int runningCount = runningTasks.size();
            for (int i = 0; i < runningCount; i++) {
                if (runningTasks.get(i) != null) {
                    runningTasks.get(i).cancel();
                }
            }
            runningTasks.clear();
        }
    }


    /**
     * Builds a TwsDownload from the URL, target path and caller's listener, then queues it under
     * the same rules as addTask.
     */
    public synchronized boolean addUrlTask(String url, String filePathName, Download.DownloadListener listener) {
        TwsDownload.Builder builder = new TwsDownload.Builder();
        TwsDownload task = builder.setUrl(url)
                .setFilePathName(filePathName)
                .setListener(listener)
                .build();
        return addTask(task);
    }

    /**
     * Static route through which QueueListener reaches the private startNext.
     */
    public static void advance(DownloadQueue q) {
        q.startNext();
    }

    public static class QueueListener implements Download.DownloadListener {

        /**
         * Weak, so this listener does not keep the queue alive; once the queue is collected,
         * callbacks do nothing.
         */
        public WeakReference<DownloadQueue> queueRef;

        public QueueListener(DownloadQueue queue) {
            queueRef = new WeakReference(queue);
        }

        @Override
        public void onDownloadInfo(DOWNLOAD_INFO info) {

        }

        /**
         * Errors and finishes both free a slot, so each asks the queue to start its next pending
         * task.
         */
        @Override
        public void onError(String errMsg) {
            if (queueRef != null && queueRef.get() != null) {
                advance(queueRef.get());
            }
        }

        @Override
        public void onFinish() {
            if (queueRef != null && queueRef.get() != null) {
                advance(queueRef.get());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onPause() {
        }
    }
}
