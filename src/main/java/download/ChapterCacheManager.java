package download;

import java.util.LinkedHashSet;

/**
 * The chapters of the online book being read that are cached after the load queue's, in the
 * background; a new book drops those of the one before.
 */
public class ChapterCacheManager {
    private static final ChapterCacheManager instance = new ChapterCacheManager();

    public int bookId;
    public int type;
    /** The chapters (indexes) waiting to be cached. */
    public final LinkedHashSet<Integer> chapters = new LinkedHashSet<Integer>();

    public static ChapterCacheManager getInstance() {
        return instance;
    }

    /** The book read now (of the type, 1 an EBK3 book); another book's waiting chapters go. */
    public synchronized void setCurrentBook(int bookId, int type) {
        if (bookId != this.bookId || type != this.type) {
            chapters.clear();
        }
        this.bookId = bookId;
        this.type = type;
    }

    public synchronized void addChapter(int bookId, int chapIndex, int type) {
        if (bookId == this.bookId && type == this.type) {
            chapters.add(chapIndex);
        }
    }
}
