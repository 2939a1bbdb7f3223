package fileimport;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Puts local files on the shelf.
 */
public class FileItemHelper {

    /**
     * Adds a selected file to the shelf as a book of its type, in the shelf's current folder; a
     * file already on the shelf moves to the front (toFront, under time sorting). Returns the
     * book, or null when the file is not selected or can't be added.
     */
    public BookItem addFile(FileItem item, boolean toFront, boolean inCurrentClass) {
        if (item == null || !item.mSelected) {
            return null;
        }
        String path = item.getFullPath();
        BookItem book = DBAdapter.getInstance().queryBook(path);
        if (book == null) {
            book = new BookItem(path);
            book.mType = item.getBookType();
            if (inCurrentClass) {
                book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            }
            return DBAdapter.getInstance().insertBook(book) < 0 ? null : book;
        }
        if (toFront && BookSHUtil.isTimeSort()) {
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
        }
        return book;
    }
}
