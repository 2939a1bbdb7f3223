/*
 * Loads files by URL, sharing one download per URL among all callers that ask for it. loadFile
 * checks the tasks map under its lock, and a running task for the URL takes the extra listener. If
 * there is no task and the listener's cache already has the file, success is posted on the main
 * thread. Otherwise createTask picks a target path, and addTask starts the download and records
 * the task under its URL. TaskCallback fans progress, errors and results out to the listeners and
 * drops the map entry when the download ends, so a later load of the same URL starts afresh.
 */
package app.file;

import app.tnc.TncDependencies;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.net.DownloadResponse;
import app.net.Downloader;
import app.net.ErrorLogger;

public class FileLoader {
    public Context context;
    @NonNull
    public final Downloader downloader;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each URL to its in-flight task. Both final callbacks of TaskCallback remove the entry.
     */
    public final Map<String, FileTask> tasks;

    /**
     * getFile returns a file that is already stored, which skips the download. getCacheFile gives
     * the target path for a new download. putFile receives the downloaded file after onResponse.
     */
    public interface FileCache extends DownloadTask.DownloadListener {
        File getCacheFile(String str);

        File getFile(String str);

        void putFile(String str, File file);
    }

    /**
     * Holds one download of one URL and every listener waiting on it. equals compares only the
     * URL.
     */
    public class FileTask {
        public DownloadTask download;
        public List<FileCache> listeners;
        public boolean forceLoad;
        public String filePath;
        public String url;

        /**
         * Every listener call is wrapped on its own, so one throwing listener cannot stop the rest
         * from being told. The listener list is emptied on the final callback, so each listener
         * hears of the outcome once.
         */
        class TaskCallback implements DownloadTask.DownloadListener {
            TaskCallback() {
            }

            @Override
            public void onDownloadProgress(long curr, long total) {
                if (FileTask.this.listeners != null) {
                    // Progress iterates over a copy and clears nothing, so a listener added during
                    // the loop does not disturb it.
                    for (FileCache fileCache : new ArrayList<>(FileTask.this.listeners)) {
                        try {
                            fileCache.onDownloadProgress(curr, total);
                        } catch (Throwable tr) {
                            ErrorLogger.log(tr, "file loader onDownloadProgress error");
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse(DownloadResponse<File> response) {
                // The entry is removed before listeners are called. A load for the same URL that
                // arrives meanwhile then starts a new task instead of joining a finished one.
                FileLoader.getTasks(FileLoader.this).remove(FileTask.this.url);
                if (FileTask.this.listeners != null) {
                    List<FileCache> current;
                    // Copying and clearing happen under the list's own lock, which the
                    // synchronized wrapper's add also takes, so no listener can be added between
                    // the copy and the clear.
                    synchronized (FileTask.this.listeners) {
                        current = new ArrayList<>(FileTask.this.listeners);
                        FileTask.this.listeners.clear();
                    }
                    for (DownloadTask.DownloadListener downloadListener : current) {
                        try {
                            downloadListener.onErrorResponse(response);
                        } catch (Throwable tr) {
                            ErrorLogger.log(tr, "file loader onErrorResponse error");
                        }
                    }
                }
            }

            @Override
            public void onResponse(DownloadResponse<File> response) {
                FileLoader.getTasks(FileLoader.this).remove(FileTask.this.url);
                if (FileTask.this.listeners != null) {
                    List<FileCache> current;
                    synchronized (FileTask.this.listeners) {
                        current = new ArrayList<>(FileTask.this.listeners);
                        FileTask.this.listeners.clear();
                    }
                    for (FileCache fileCache : current) {
                        try {
                            fileCache.onResponse(response);
                        } catch (Throwable tr) {
                            ErrorLogger.log(tr, "file loader onResponse error");
                        }
                        // putFile runs for each listener even if its onResponse threw, because
                        // each call has its own try.
                        try {
                            fileCache.putFile(FileTask.this.url, response.data);
                        } catch (Throwable tr2) {
                            ErrorLogger.log(tr2, "file loader putFile error");
                        }
                    }
                }
            }
        }

        /**
         * A null listener leaves listeners null, so the callbacks then tell no one.
         */
        public FileTask(String url, String filePath, FileCache fileCache, boolean forceLoad) {
            this.url = url;
            this.filePath = filePath;
            this.forceLoad = forceLoad;
            addListener(fileCache);
        }

        public void startDownload() {
            this.download = new DownloadTask(this.filePath, this.url, new TaskCallback());
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FileLoader#");
            stringBuilder.append(this.url);
            this.download.setTag(stringBuilder.toString());
            FileLoader.getDownloader(FileLoader.this).enqueue(this.download);
        }

        public void addListener(FileCache listener) {
            if (listener != null) {
                if (this.listeners == null) {
                    // The list is created lazily and wrapped as synchronized, so that TaskCallback
                    // can lock it while copying.
                    this.listeners = Collections.synchronizedList(new ArrayList<>());
                }
                this.listeners.add(listener);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FileTask) {
                return ((FileTask) o).url.equals(this.url);
            }
            return super.equals(o);
        }
    }

    public FileLoader(Context context, @NonNull Downloader downloader) {
        this.context = context;
        this.downloader = downloader;
        // Wrapping the map as synchronized makes synchronized(this.tasks) in loadFile use the same
        // lock as the map's own methods.
        this.tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    public void load(String url, FileCache listener) {
        // Same as loadFile with the force flag set to true.
        loadFile(url, listener, true);
    }

    /**
     * A null or empty URL does nothing. If a task for the URL exists, the listener joins it.
     * Otherwise the load falls through and may start a new task.
     */
    public void loadFile(final String url, final FileCache fileCache, boolean isForceLoad) {
        if (!TextUtils.isEmpty(url)) {
            synchronized (this.tasks) {
                if (hasTask(url)) {
                    FileTask task = this.tasks.get(url);
                    // The null check also covers a key that is mapped to null, which then falls
                    // through to a new task.
                    if (task != null) {
                        task.addListener(fileCache);
                        return;
                    }
                }
            }
            // The cache is consulted only when a listener exists. Without a listener, a download
            // starts with no one to tell.
            final File file = fileCache != null ? fileCache.getFile(url) : null;
            if (file == null || fileCache == null) {
                addTask(createTask(url, fileCache, isForceLoad));
            } else {
                // already available locally: report it as a finished download
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reports progress as length over length, so a 2048-byte file gives (2048,
                        // 2048), which reads as complete. putFile is not called on this path.
                        fileCache.onDownloadProgress(file.length(), file.length());
                        fileCache.onResponse(DownloadResponse.success(file, null));
                    }
                });
            }
        }
    }

    /**
     * A static accessor through which the inner FileTask classes reach the map.
     */
    public static Map getTasks(FileLoader fileLoader) {
        return fileLoader.tasks;
    }

    private boolean hasTask(String url) {
        return this.tasks.containsKey(url);
    }

    private void addTask(FileTask task) {
        if (task != null) {
            // The download is enqueued before the task is put into the map.
            task.startDownload();
            this.tasks.put(task.url, task);
        }
    }

    private FileTask createTask(String url, FileCache fileCache, boolean isForceLoad) {
        File f = null;
        if (fileCache != null) {
            f = fileCache.getCacheFile(url);
        }
        String filePath;
        if (f == null) {
            // The file name is the Base64 of the URL bytes with flag 0, so the same URL gives the
            // same path on every call.
            filePath = new String(Base64.encode(url.getBytes(), 0));
            filePath = new File(getCacheDir(), filePath).getAbsolutePath();
        } else {
            filePath = f.getAbsolutePath();
        }
        return new FileTask(url, filePath, fileCache, isForceLoad);
    }

    private String getCacheDir() {
        // The directory is created on each call, before its path is returned for the download to
        // write into.
        File dir = new File(TncDependencies.getCacheDir(this.context), "fileLoader");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static Downloader getDownloader(FileLoader fileLoader) {
        return fileLoader.downloader;
    }
}
