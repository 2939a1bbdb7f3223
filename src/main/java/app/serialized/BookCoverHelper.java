package app.serialized;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * A serialized EPUB's shelf entry: the chapters its file has cached, and the author and cover
 * that its catalog gives the new shelf book.
 */
public class BookCoverHelper {
    public static void markChapterCached(String bookPath, int chapterId, boolean cached) {
        SPHelper.getInstance().setBoolean("chap_cached_" + bookPath + "_" + chapterId, cached);
    }

    public static void fillBookItem(BookCatalog catalog, DownloadInfo info, BookItem item) {
        if (catalog != null && catalog.author != null) {
            item.mAuthor = catalog.author;
        }
        if (catalog != null && catalog.curCoverPath != null) {
            item.mCoverPath = catalog.curCoverPath;
        }
    }
}
