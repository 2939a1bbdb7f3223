package download;

import app.book.BookHolder;

import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The book download queue: one CloudDownload task per file path that the book saves to.
 */
public class DownloadManager {
    public static volatile DownloadManager instance;
    public final LinkedHashMap<String, CloudDownload> tasks = new LinkedHashMap<>();

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /** Queues the task under its book path, once; a second task for the same path is dropped. */
    public synchronized boolean addTask(CloudDownload task) {
        if (tasks.containsKey(task.getBookPath())) {
            return false;
        }
        tasks.put(task.getBookPath(), task);
        return true;
    }

    /**
     * Queues a book of the given type from its address and starts it; attrs are the book's extra
     * values (its resource and version).
     */
    public boolean addTask(int bookType, String filePath, int bookId, String bookName, String url,
                           HashMap<String, Object> attrs) {
        if (!queue(bookType, filePath, bookId, bookName, url)) {
            return false;
        }
        startTask(filePath);
        return true;
    }

    private boolean queue(int bookType, String filePath, int bookId, String bookName, String url) {
        BookHolder holder = new BookHolder();
        holder.bookType = bookType;
        holder.bookPath = filePath;
        holder.bookId = bookId;
        holder.bookName = bookName;
        holder.downUrl = url;
        return addTask(new CloudDownload(holder));
    }

    /**
     * Queues the book once per file path, and starts it at once when asked. Returns false when the
     * book is already queued or has no file or address.
     */
    public boolean downloadBook(int bookId, String filePath, int chapterId, String url,
                                boolean autoStart, HashMap<String, Object> attrs) {
        if (filePath == null || url == null || url.length() == 0
                || !queue(com.torbedor.iReader.bookshelf.item.FileItem.getBookType(com.torbedor.iReader.tools.FILE.getExt(filePath)), filePath, bookId, com.torbedor.iReader.tools.FILE.getNameNoPostfix(filePath), url)) {
            return false;
        }
        if (autoStart) {
            startTask(filePath);
        }
        return true;
    }

    /** Queues the bought book from its address and starts it (attrs: its DRM and resource values). */
    public boolean startDownload(int bookId, String filePath, int chapterId, String bookName, String url,
                                 HashMap<String, Object> attrs) {
        return downloadBook(bookId, filePath, chapterId, url, true, attrs);
    }

    /** Queues the file's download from the address, typed by its extension. */
    public boolean addTask(String filePath, String url) {
        return addTask(com.torbedor.iReader.bookshelf.item.FileItem.getBookType(com.torbedor.iReader.tools.FILE.getExt(filePath)),
                filePath, 0, com.torbedor.iReader.tools.FILE.getNameNoPostfix(filePath), url, null);
    }

    public void startTask(String filePath, String url) {
        startTask(filePath);
    }

    /**
     * Downloads the book again: from the address when one is given, else from the one that the
     * server's download command for the book names.
     */
    public void startBookDownload(final int bookId, final String filePath, final int chapterId, String url,
                                  final String bookName, final HashMap<String, Object> attrs) {
        if (url != null && url.length() > 0) {
            downloadBook(bookId, filePath, chapterId, url, true, attrs);
            return;
        }
        com.torbedor.net.HttpChannel channel = new com.torbedor.net.HttpChannel();
        channel.setOnHttpEventListener(new http.HttpEventListener() {
            @Override
            public void onHttpEvent(http.HttpEvent event, int eventType, Object data) {
                if (eventType != com.torbedor.net.HttpChannel.EVENT_STRING) {
                    return;
                }
                try {
                    org.json.JSONObject command = new org.json.JSONObject(new org.json.JSONObject((String) data)
                            .getJSONArray("body").getJSONObject(0).getString("cmd"));
                    downloadBook(bookId, filePath, chapterId, command.getJSONObject("Data").getString("downloadUrl"), true, attrs);
                } catch (org.json.JSONException e) {
                    com.torbedor.iReader.tools.LOG.E("DownloadManager", "no download for book " + bookId + ": " + data);
                }
            }
        });
        channel.getUrlString(com.torbedor.iReader.app.URL.appendURLParam(com.torbedor.iReader.app.URL.URL_BOOK_DOWNLOAD_CMD + bookId));
    }

    public synchronized CloudDownload getTask(String filePath) {
        return tasks.get(filePath);
    }

    public synchronized void removeTask(String filePath) {
        tasks.remove(filePath);
    }

    /** The store's view of the queue: whether a download of the file is kept. */
    public boolean exists(String filePath) {
        return hasTask(filePath);
    }

    public void delete(String filePath) {
        removeTask(filePath);
    }

    /** Keeps the download in the queue without starting it. */
    public void save(com.torbedor.iReader.core.download.Download download) {
        if (download instanceof CloudDownload) {
            addTask((CloudDownload) download);
        }
    }

    public void resume(String filePath) {
        startTask(filePath);
    }

    public synchronized boolean hasTask(String filePath) {
        return tasks.containsKey(filePath);
    }

    public synchronized boolean isTaskRunning(String filePath) {
        CloudDownload task = tasks.get(filePath);
        return task != null && task.status == CloudDownload.STATUS_RUNNING;
    }

    public synchronized void startTask(String filePath) {
        CloudDownload task = tasks.get(filePath);
        if (task != null && task.status != CloudDownload.STATUS_RUNNING) {
            task.start();
        }
    }

    /** The progress of the book's download, or null when none is queued for that path. */
    public synchronized DOWNLOAD_INFO getDownloadInfo(String filePath) {
        CloudDownload task = tasks.get(filePath);
        if (task == null) {
            return null;
        }
        DOWNLOAD_INFO info = new DOWNLOAD_INFO();
        info.downloadStatus = task.status;
        return info;
    }
}
