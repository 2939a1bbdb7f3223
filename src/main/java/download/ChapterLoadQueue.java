package download;

import java.util.ArrayList;

/**
 * The chapters of the online book being read that load first, a few at a time: those right after
 * the chapter opened.
 */
public class ChapterLoadQueue {
    private static final ChapterLoadQueue instance = new ChapterLoadQueue();

    /** How many chapters the queue holds at once. */
    public int maxCount = 3;
    public int bookId;
    /** The queued chapters (indexes of the book's chapters). */
    public final ArrayList<Integer> chapters = new ArrayList<Integer>();

    public static ChapterLoadQueue getInstance() {
        return instance;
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

    /** Queues the chapter of the book (once). */
    public synchronized void addChapter(int bookId, int chapIndex) {
        if (bookId == this.bookId && !chapters.contains(chapIndex) && hasRoom()) {
            chapters.add(chapIndex);
        }
    }
}
