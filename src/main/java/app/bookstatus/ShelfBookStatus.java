package app.bookstatus;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per online book id, whether the shelf shows the book as busy (being fetched or opened) and
 * whether its chapters are downloaded.
 */
public class ShelfBookStatus {
    public static final ConcurrentHashMap<Integer, Boolean> busy = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, Boolean> downloaded = new ConcurrentHashMap<>();

    public static void updateStatus(int bookId, boolean isBusy) {
        busy.put(bookId, isBusy);
    }

    public static void setDownloaded(int bookId, boolean isDownloaded) {
        downloaded.put(bookId, isDownloaded);
    }
}
