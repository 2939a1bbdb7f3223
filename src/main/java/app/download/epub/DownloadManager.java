package app.download.epub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.task.ChapTask;
import app.task.DownloadListener;

/**
 * The serialized-EPUB download jobs that run, by key; a job leaves once it has ended. Book files
 * go to the app's book queue (getFileDownloader, getDownloadStore).
 */
public class DownloadManager {
    public static final DownloadManager instance = new DownloadManager();
    public final LinkedHashMap<String, DownloadTask> tasks = new LinkedHashMap<>();

    public static DownloadManager getInstance() {
        return instance;
    }

    public download.DownloadManager getFileDownloader() {
        return download.DownloadManager.getInstance();
    }

    public download.DownloadManager getDownloadStore() {
        return download.DownloadManager.getInstance();
    }

    /** How many chapters after the one opened a serialized EPUB caches. */
    public int getPreloadCount() {
        return 3;
    }

    /** Keeps the job under its key (it runs already) until it ends. */
    public void submitTask(final DownloadTask task) {
        synchronized (this) {
            if (tasks.get(task.getTaskKey()) == task) {
                return;
            }
            tasks.put(task.getTaskKey(), task);
        }
        task.addListener(new DownloadListener() {
            @Override
            public void onResult(ChapTask done, boolean success, Object data) {
                synchronized (DownloadManager.this) {
                    if (tasks.get(task.getTaskKey()) == task) {
                        tasks.remove(task.getTaskKey());
                    }
                }
            }
        });
    }

    /** Keeps the job and starts it. */
    public void addTask(DownloadTask task) {
        submitTask(task);
        task.start();
    }

    public void enqueue(DownloadTask task) {
        addTask(task);
    }

    public void submitDownload(DownloadTask task) {
        addTask(task);
    }

    public synchronized void removeTask(DownloadTask task) {
        if (tasks.get(task.getTaskKey()) == task) {
            tasks.remove(task.getTaskKey());
        }
    }

    public synchronized boolean isDownloading(String key) {
        return tasks.containsKey(key);
    }

    public void cancelAll() {
        List<DownloadTask> running;
        synchronized (this) {
            running = new ArrayList<>(tasks.values());
            tasks.clear();
        }
        for (DownloadTask task : running) {
            task.cancel();
        }
    }
}
