package download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;

import http.HttpEvent;
import http.HttpEventListener;

import app.order.CartoonDownloader;
import app.order.OrderTask;

/**
 * The chapters of the online book being read that load first, a few at a time: those right after
 * the chapter opened, each ordered (type 7) as it is queued. It loads the ordered next chapters
 * ahead of the reader, up to the number the server allows (NextCacheMaxNum), and counts the
 * chapters it has loaded.
 */
public class ChapterLoadQueue {
    public static volatile ChapterLoadQueue instance;
    public final HashMap<String, HttpChannel> tasks = new HashMap<>();
    public int maxCacheNum;
    /** How many chapters the queue holds at once. */
    public int maxCount = 3;
    public int bookId;
    /** The queued chapters (indexes of the book's chapters). */
    public final ArrayList<Integer> chapters = new ArrayList<Integer>();
    public int loadedCount;

    public static ChapterLoadQueue getInstance() {
        if (instance == null) {
            synchronized (ChapterLoadQueue.class) {
                if (instance == null) {
                    instance = new ChapterLoadQueue();
                }
            }
        }
        return instance;
    }

    public void setNextCacheMaxNum(int max) {
        maxCacheNum = max;
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    public void startTask(final String path, String url) {
        HttpChannel channel = new HttpChannel();
        synchronized (this) {
            if (tasks.containsKey(path) || loadedCount >= maxCacheNum) {
                return;
            }
            tasks.put(path, channel);
        }
        final String tmpPath = path + ".tmp";
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                if (what == HttpChannel.EVENT_FILE_DONE && FILE.rename(tmpPath, path)) {
                    synchronized (ChapterLoadQueue.this) {
                        loadedCount++;
                    }
                }
                if (what == 0 || what == HttpChannel.EVENT_FILE_DONE) {
                    synchronized (ChapterLoadQueue.this) {
                        tasks.remove(path);
                    }
                }
            }
        });
        channel.downloadFile(url, tmpPath);
    }

    public synchronized void removeTask(String path) {
        HttpChannel channel = tasks.remove(path);
        if (channel != null) {
            channel.cancel();
        }
    }

    public synchronized void setBookId(int bookId) {
        this.bookId = bookId;
    }

    /** Drops the chapters queued before. */
    public synchronized void clear() {
        chapters.clear();
    }

    public synchronized boolean hasRoom() {
        return chapters.size() < maxCount;
    }

    /** Queues the chapter of the book (once) and orders it into its chapter file. */
    public synchronized void addChapter(int bookId, int chapIndex) {
        if (bookId == this.bookId && !chapters.contains(chapIndex) && hasRoom()) {
            chapters.add(chapIndex);
            // The server counts the chapters from 1.
            CartoonDownloader.getInstance().download(URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId + "&cid=" + (chapIndex + 1)),
                    PATH.getChapPathName(bookId, chapIndex), OrderTask.TYPE_BANCH_DOWNLOAD);
        }
    }
}
