package download;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The book download queue: books waiting to be downloaded, by the path they save to. Here only the
 * launch router's entry (pushed and listed books); the transfer comes with the download jobs.
 */
public class DownloadManager {
    public static volatile DownloadManager instance;
    public final LinkedHashMap<String, BookDownload> downloads = new LinkedHashMap<>();

    /** One queued book: its id, file, source address, whether it starts at once, and its attributes. */
    public static class BookDownload {
        public int bookId;
        public String filePath;
        public int chapterId;
        public String url;
        public boolean autoStart;
        public HashMap<String, Object> attrs;
    }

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

    /**
     * Queues the book once per file path; a second call for the same path keeps the first. Returns
     * false when the book is already queued or has no file or address.
     */
    public synchronized boolean downloadBook(int bookId, String filePath, int chapterId, String url,
                                             boolean autoStart, HashMap<String, Object> attrs) {
        if (filePath == null || url == null || url.length() == 0 || downloads.containsKey(filePath)) {
            return false;
        }
        BookDownload download = new BookDownload();
        download.bookId = bookId;
        download.filePath = filePath;
        download.chapterId = chapterId;
        download.url = url;
        download.autoStart = autoStart;
        download.attrs = attrs;
        downloads.put(filePath, download);
        return true;
    }
}
