package reader.support;

import com.torbedor.iReader.tools.LOG;

/**
 * The reader's user-action tracking: a chapter download asked for a book goes to the log.
 */
public class BookActionTracker {
    public static void track(String bookId) {
        LOG.I("track", "chapter_download|" + bookId);
    }
}
