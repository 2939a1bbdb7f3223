package download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.util.HashMap;
import java.util.LinkedHashSet;

import http.HttpEvent;
import http.HttpEventListener;

import app.order.CartoonDownloader;
import app.order.OrderTask;

/**
 * Downloads ordered chapters into their files, one channel per file (a ".tmp" file first), and
 * keeps each ordered file's charge state and chapter. The listener hears each file's end. It also
 * keeps the chapters of the online book being read that are cached after the load queue's, in the
 * background: each is ordered (type 3) as it comes and waits until its file ends; a new book drops
 * those of the one before.
 */
public class ChapterCacheManager {
    public static volatile ChapterCacheManager instance;
    public final HashMap<String, HttpChannel> tasks = new HashMap<>();
    public final HashMap<Integer, Integer> chargeStates = new HashMap<>();
    public final HashMap<Integer, Integer> chapterIds = new HashMap<>();
    public Listener listener;
    public int bookId;
    public int type;
    /** The chapters (indexes) waiting to be cached: ordered, their files not ended yet. */
    public final LinkedHashSet<Integer> chapters = new LinkedHashSet<Integer>();

    public interface Listener {
        /** A chapter file is whole (true), or its download failed or was dropped (false). */
        void onChapterCached(String path, boolean success);
    }

    public static ChapterCacheManager getInstance() {
        if (instance == null) {
            synchronized (ChapterCacheManager.class) {
                if (instance == null) {
                    instance = new ChapterCacheManager();
                }
            }
        }
        return instance;
    }

    public static void showDownloadTip(String tip, String path) {
        APP.showToast(tip);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void addTask(String path) {
        if (!tasks.containsKey(path)) {
            tasks.put(path, new HttpChannel());
        }
    }

    public void startTask(final String path, String url) {
        HttpChannel channel;
        synchronized (this) {
            channel = tasks.get(path);
        }
        if (channel == null) {
            return;
        }
        final String tmpPath = path + ".tmp";
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                if (what == 0) {
                    FILE.delete(tmpPath);
                    finish(path, false);
                } else if (what == HttpChannel.EVENT_FILE_DONE) {
                    finish(path, FILE.rename(tmpPath, path));
                }
            }
        });
        channel.downloadFile(url, tmpPath);
    }

    private void finish(String path, boolean success) {
        synchronized (this) {
            tasks.remove(path);
            // A chapter of the book read waits no more.
            int chapIndex = PATH.getChapIDByChapPathName(path);
            if (chapters.contains(chapIndex) && path.equals(PATH.getChapPathName(bookId, chapIndex))) {
                chapters.remove(chapIndex);
            }
        }
        if (listener != null) {
            listener.onChapterCached(path, success);
        }
    }

    public void removeTask(String path) {
        HttpChannel channel;
        synchronized (this) {
            channel = tasks.get(path);
        }
        if (channel != null) {
            channel.cancel();
        }
        finish(path, false);
    }

    public synchronized void setChargeState(int fileId, int state) {
        chargeStates.put(fileId, state);
    }

    public synchronized int getChargeState(int fileId) {
        Integer state = chargeStates.get(fileId);
        return state == null ? 0 : state;
    }

    public synchronized void setChapterId(int fileId, int chapterId) {
        chapterIds.put(fileId, chapterId);
    }

    /** The book read now (of the type, 1 an EBK3 book); another book's waiting chapters go. */
    public synchronized void setCurrentBook(int bookId, int type) {
        if (bookId != this.bookId || type != this.type) {
            chapters.clear();
        }
        this.bookId = bookId;
        this.type = type;
    }

    /** Keeps the chapter of the book waiting (once) and orders it (type 3) into its chapter file. */
    public synchronized void addChapter(int bookId, int chapIndex, int type) {
        if (bookId == this.bookId && type == this.type && chapters.add(chapIndex)) {
            // The server counts the chapters from 1.
            CartoonDownloader.getInstance().download(URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId + "&cid=" + (chapIndex + 1)),
                    PATH.getChapPathName(bookId, chapIndex), OrderTask.TYPE_BOOK_DOWNLOAD);
        }
    }
}
