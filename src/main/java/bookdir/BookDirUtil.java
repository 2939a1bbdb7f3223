package bookdir;

import com.torbedor.iReader.app.PATH;

/**
 * Where a book's downloaded parts are kept, by its book id.
 */
public class BookDirUtil {
    public static String getBookDir(int bookId) {
        return PATH.getSerializedEpubBookDir(bookId);
    }
}
