package download;

import java.util.HashMap;

/**
 * Chapters bound into one batch download: the batch's address by book, as the order answer gives
 * it, fetched into the book's batch file when the order finishes.
 */
public class ChapterBindManager {
    public static volatile ChapterBindManager instance;
    public final HashMap<Integer, String> urls = new HashMap<>();

    public static ChapterBindManager getInstance() {
        if (instance == null) {
            synchronized (ChapterBindManager.class) {
                if (instance == null) {
                    instance = new ChapterBindManager();
                }
            }
        }
        return instance;
    }

    public synchronized void putUrl(int bookId, String url) {
        urls.put(bookId, url);
    }

    public void startDownload(int bookId) {
        String url;
        synchronized (this) {
            url = urls.remove(bookId);
        }
        if (url != null) {
            String path = com.torbedor.iReader.app.PATH.getDownloadDir() + bookId + ".bind";
            ChapterCacheManager.getInstance().addTask(path);
            ChapterCacheManager.getInstance().startTask(path, url);
        }
    }
}
