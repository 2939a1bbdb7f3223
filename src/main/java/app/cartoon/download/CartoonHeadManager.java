/*
 * Downloads and caches comic head files, keyed by each file's local path, for a single shared
 * instance. Tasks registered by addTask receive resultListener as their callback. When a task
 * reports a step, the listener sends a result message. For a parse step it first loads and caches
 * the head. It then removes the task from the map. Access to the task map locks on tasks and
 * access to the head cache locks on heads. A registered task starts through setCurrentPath, or it
 * runs with a given URL through resumeTask or finishTask.
 */
package app.cartoon.download;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cartoon.CartoonUtil;
import cartoon.CartoonDownloadModel;

import download.ChapterLoadQueue;

import app.util.StringUtil;

/**
 * 管理漫画头文件下载任务与解析缓存，并将结果通过消息通知界面。
 */
public class CartoonHeadManager {

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built instance.
     */
    public static volatile CartoonHeadManager instance;
    /**
     * Holds chapter indexes. When a task's index is present, the task downloads even if its local
     * file already exists, and downloadWithChannel then removes the index.
     */
    public Set<Integer> ignoredIds = new HashSet<>();
    /**
     * Set by setCurrentPath; retryCurrent cancels the task at this path.
     */
    public String currentPath;
    /**
     * Installed on every task that addTask accepts. It runs on whatever thread the task reports
     * from.
     */
    public StatusListener resultListener = new StatusListener() {
        @Override
        public void onStep(int step, CartoonDownloadModel.HeadRequest request) {
            switch (step) {
                case StatusListener.STEP_ERROR:
                    // Only valid source types produce a message, but the task is still removed at
                    // the end of the switch for every step.
                    if (CartoonUtil.isValidSource(request.sourceType)) {
                        CartoonHeadResult result = new CartoonHeadResult(request.sourceType, request, null);
                        ActivityCartoon.setChapterLoading(false);
                        // The loading flag is cleared at once, but the error message is posted to
                        // the main looper 400 ms later.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                APP.sendMessage(910018, result);
                            }
                        }, 400);
                    }
                    break;
                case StatusListener.STEP_SUCCESS:
                    if (CartoonUtil.isValidSource(request.sourceType)) {
                        APP.sendMessage(910018, new CartoonHeadResult(request.sourceType, request, null));
                    }
                    break;
                case StatusListener.STEP_PARSE:
                    // The head is null if the file is missing or cannot be parsed, and the message
                    // is sent anyway, whatever the source type.
                    CartoonPaintHead head = loadHead(request.localPath);
                    sendHeadResult(request.sourceType, request, head);
                    break;
            }
            // Runs for every step, including unknown ones. If cancelTask or finishTask already
            // took the task out, this removal does nothing.
            onTaskFinished(CartoonHeadManager.this, request.localPath);
        }
    };

    /**
     * Maps a local path to its task. Only one task per path is kept.
     */
    public ConcurrentHashMap<String, HeadDownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Parsed heads keyed by local path. loadHead fills it; clearAll and clearHeads empty it.
     */
    public ConcurrentHashMap<String, CartoonPaintHead> heads = new ConcurrentHashMap<>();
    /**
     * Read by canRetry and written by recordRetry.
     */
    public LinkedHashMap<String, Integer> retryCounts = new LinkedHashMap<>();

    public static CartoonHeadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonHeadManager.class) {
                if (instance == null) {
                    instance = new CartoonHeadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Called by resultListener after each step, so a task that has reported once is no longer
     * tracked.
     */
    public static void onTaskFinished(CartoonHeadManager manager, String localPath) {
        manager.removeTask(localPath);
    }

    /**
     * A second task for a path that is already registered is dropped and never gets a callback.
     * Adding a task does not start it.
     */
    public void addTask(HeadDownloadTask task) {
        String localPath = task.getLocalPath();
        synchronized (tasks) {
            if (!tasks.containsKey(localPath)) {
                LOG.I("LOG", " AddHead:" + task.request.chapterIndex);
                task.setCallback(resultListener);
                tasks.put(localPath, task);
            }
        }
    }

    /**
     * The task is removed before it is cancelled. Its STEP_ERROR callback then calls removeTask,
     * which re-enters the same monitor on this thread and finds nothing to remove. An unknown path
     * does nothing.
     */
    public void cancelTask(String localPath) {
        synchronized (tasks) {
            HeadDownloadTask task = tasks.remove(localPath);
            if (task == null) {
                return;
            }
            task.cancel();
        }
    }

    /** 取消所有任务并清空头文件缓存 */
    public void clearAll() {
        // Each cancel removes its entry through the callback during the loop. The
        // ConcurrentHashMap iterator is weakly consistent and tolerates this.
        synchronized (tasks) {
            for (Map.Entry<String, HeadDownloadTask> entry : tasks.entrySet()) {
                entry.getValue().cancel();
            }
        }
        synchronized (tasks) {
            heads.clear();
        }
    }

    public void clearHeads() {
        synchronized (heads) {
            heads.clear();
        }
    }

    /**
     * Returns only a head that is already cached; unlike loadHead, it never reads the file.
     */
    public CartoonPaintHead getHead(String localPath) {
        if (StringUtil.isNullOrEmpty(localPath)) {
            return null;
        }
        synchronized (heads) {
            return heads.get(localPath);
        }
    }

    /** 移除指定任务并通知等待者下载未成功 */
    public void detachTask(String localPath) {
        // Unlike cancelTask, this neither cancels the channel nor fires the callback. It only
        // wakes the waiter with a failure.
        HeadDownloadTask task = tasks.remove(localPath);
        if (task != null) {
            task.notifyWaiter(false);
        }
    }

    /** 直接恢复某个等待中的任务 */
    public String resumeTask(String url, String bookId, int chapterIndex, boolean start) {
        // Finds the first task with the same book id and chapter index. The task stays in the map,
        // and with start false it reports failure instead of downloading.
        synchronized (tasks) {
            for (Map.Entry<String, HeadDownloadTask> entry : tasks.entrySet()) {
                HeadDownloadTask task = entry.getValue();
                if (task.request.bookId.equals(bookId) && task.request.chapterIndex == chapterIndex) {
                    task.setUrl(url);
                    task.execute(start);
                    return task.request.localPath;
                }
            }
        }
        return null;
    }

    public void sendHeadResult(int sourceType, CartoonDownloadModel.HeadRequest request, CartoonPaintHead head) {
        APP.sendMessage(910017, new CartoonHeadResult(sourceType, request, head));
    }

    /** 读取头文件，若解析失败则删除并返回空 */
    public CartoonPaintHead loadHead(String localPath) {
        if (StringUtil.isNullOrEmpty(localPath)) {
            return null;
        }
        synchronized (heads) {
            CartoonPaintHead head = heads.get(localPath);
            if (head == null && FILE.isExist(localPath)) {
                try {
                    head = CartoonUtil.parseHead(cartcore.decodeHeader(localPath));
                    // A null parse result is turned into an exception so it shares the cleanup
                    // path, which deletes the unreadable file and returns null.
                    if (head == null) {
                        throw new NullPointerException();
                    }
                    heads.put(localPath, head);
                } catch (Exception e) {
                    FILE.delete(localPath);
                    LOG.I("CartoonHeadManager", "onParserCartoonHead()-->parse error");
                }
            }
            return head;
        }
    }

    private void removeTask(String localPath) {
        synchronized (tasks) {
            tasks.remove(localPath);
        }
    }

    public boolean canRetry(String localPath, int attempts) {
        // count is 0 when no retry is recorded.
        int count = 0;
        if (retryCounts.containsKey(localPath)) {
            count = retryCounts.get(localPath);
        }
        // The result is true when no retry is recorded, or when the loaded count plus count
        // exceeds attempts. For example, loaded 2, count 1 and attempts 3 gives 3 > 3, so false,
        // while attempts 2 gives true.
        return ChapterLoadQueue.getInstance().getLoadedCount() + count > attempts || count == 0;
    }

    public void retryCurrent() {
        if (!StringUtil.isEmpty(currentPath)) {
            // The cancel fires STEP_ERROR, so the delayed error message follows. currentPath
            // itself is not cleared.
            cancelTask(currentPath);
        }
    }

    public void recordRetry(String localPath) {
        synchronized (tasks) {
            HeadDownloadTask task = tasks.get(localPath);
            if (task != null) {
                // The entry is keyed by the task's book id and holds its chapter index.
                retryCounts.put(task.request.bookId, task.request.chapterIndex);
            }
        }
    }

    public void finishTask(String url, String localPath, boolean start) {
        synchronized (tasks) {
            // Removing the task first means the listener's later removeTask finds nothing. A
            // second call for the same path also does nothing.
            HeadDownloadTask task = tasks.remove(localPath);
            if (task != null) {
                task.setUrl(url);
                task.execute(start);
            }
        }
    }

    public void setCurrentPath(String localPath) {
        synchronized (tasks) {
            // The path is recorded even when no task exists for it. Starting may report a step at
            // once, and therefore remove the task, while this lock is held.
            currentPath = localPath;
            boolean exist = tasks.containsKey(localPath);
            if (exist) {
                HeadDownloadTask task = tasks.get(localPath);
                if (task != null) {
                    task.start();
                }
            }
        }
    }
}
