package epub.chapter;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

/**
 * A book that the reader opens: its shelf row, found by the file's path or added for it; and the
 * factory that picks the source of a local file by its extension.
 */
public abstract class BookDeleter {
    public BookItem mBook;

    public BookDeleter(String bookPath) {
        mBook = DBAdapter.getInstance().queryBook(bookPath);
        if (mBook == null) {
            mBook = new BookItem(bookPath);
            mBook.mReadTime = System.currentTimeMillis();
            mBook.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            DBAdapter.getInstance().insertBook(mBook);
        }
    }

    public BookItem getBookItem() {
        return mBook;
    }

    /** The source of a local file by its extension (.txt a plain book, .epub an EPUB); null for other files. */
    public static BookDeleter createBook(String path) {
        String ext = FILE.getExt(path).toLowerCase();
        if ("epub".equals(ext)) {
            return new EpubBook(path);
        }
        if ("txt".equals(ext)) {
            return new PlainBook(path);
        }
        return null;
    }
}
