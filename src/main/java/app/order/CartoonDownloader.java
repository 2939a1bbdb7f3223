package app.order;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

import app.download5.ReadRecordManager;

import cartoon.CartoonChapterInfo;

/**
 * Runs the comics' orders and the online EBK3 chapter queue's: each head or chapter file asked
 * for (by its local path) gets an OrderTask, which asks the server; startDownload then finishes
 * it (the download its type calls for). A whole book ordered this way is recorded in the local
 * order records, so that it downloads again without the fee check. It also keeps the book being
 * bought (its id) and whether its next chapters are bought by themselves (auto order).
 */
public class CartoonDownloader {
    public static volatile CartoonDownloader instance;
    public final HashMap<String, OrderTask> tasks = new HashMap<>();
    public final HashMap<String, CartoonChapterInfo> chapters = new HashMap<>();
    public CartoonChapterInfo chapterInfo;
    public int bookId;
    public boolean autoOrder;

    public static CartoonDownloader getInstance() {
        if (instance == null) {
            synchronized (CartoonDownloader.class) {
                if (instance == null) {
                    instance = new CartoonDownloader();
                }
            }
        }
        return instance;
    }

    /** A book on the shelf asks the server to keep its files (save_assets). */
    public static boolean isSaveAssets(int bookId) {
        return DBAdapter.getInstance().queryBookID(bookId) != null;
    }

    /** Whether the file (a book or chapter) was bought and fetched before, by the local order records. */
    public static boolean isDownloaded(int fileId) {
        return ReadRecordManager.getInstance().contains(fileId);
    }

    public void download(String apiUrl, String path, int type) {
        OrderTask task = new OrderTask();
        synchronized (tasks) {
            OrderTask old = tasks.put(path, task);
            if (old != null) {
                old.release();
            }
        }
        task.startRequest(apiUrl, path, type);
    }

    public void startDownload(String path) {
        OrderTask task;
        synchronized (tasks) {
            task = tasks.remove(path);
        }
        if (task == null) {
            return;
        }
        if (task.isPending()) {
            ReadRecordManager.getInstance().addRecord(task.bookId);
            ReadRecordManager.getInstance().save();
        }
        task.finish();
    }

    /**
     * The order ended without a download (answered with its fee page, refused or failed): it
     * leaves the queue, so that the file's next order does not release it, which would cancel the
     * head download that the next order serves.
     */
    public void remove(String path, OrderTask task) {
        synchronized (tasks) {
            tasks.remove(path, task);
        }
    }

    /** Drops the order of the file, if it runs. */
    public void cancel(String path) {
        OrderTask task;
        synchronized (tasks) {
            task = tasks.remove(path);
        }
        if (task != null) {
            task.release();
        }
    }

    /** Keeps the chapter to be bought that a head order answered, for the reader's sale view. */
    public void putChapter(String path, CartoonChapterInfo chapter) {
        synchronized (chapters) {
            chapters.put(path, chapter);
        }
        chapterInfo = chapter;
    }

    public CartoonChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    /** A chapter load starts: the chapter to be bought is asked again. */
    public void onLoadStart() {
        chapterInfo = null;
    }

    /**
     * Whether a comic's chapters wait in the batch downloads (one being downloaded is kept, so the
     * reader offers no shelf add while it reads).
     */
    public boolean isReadyToDownload() {
        app.cartoon.download.CartoonChapterManager manager = app.cartoon.download.CartoonChapterManager.getInstance();
        synchronized (manager) {
            for (app.cartoon.download.DownloadQueue queue : manager.queues.values()) {
                if (queue.countUnfinished() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stops the running orders (before the fee page opens). */
    public void pause() {
        synchronized (tasks) {
            for (OrderTask task : tasks.values()) {
                if (task.channel != null) {
                    task.channel.cancel();
                }
            }
        }
    }

    public void cancelAll() {
        synchronized (tasks) {
            for (OrderTask task : tasks.values()) {
                task.release();
            }
            tasks.clear();
        }
        synchronized (chapters) {
            chapters.clear();
        }
        chapterInfo = null;
    }

    public void onEvent(String event, String position) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.cli_res_type = event;
        data.block_name = position;
        Util.clickEvent(data);
    }

    public void reportClick(String event, String position) {
        onEvent(event, position);
    }

    public int getBookId() {
        return bookId;
    }

    public boolean isAutoOrder() {
        return autoOrder;
    }

    /** The auto order of the book changed: its shelf row keeps it. */
    public void onAutoOrderChanged() {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book != null && book.mAutoOrder != (autoOrder ? 1 : 0)) {
            book.mAutoOrder = autoOrder ? 1 : 0;
            DBAdapter.getInstance().updateBook(book);
        }
    }
}
