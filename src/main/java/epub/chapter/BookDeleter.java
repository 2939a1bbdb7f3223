package epub.chapter;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.R;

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

    public BookItem getBook() {
        return mBook;
    }

    /** The chapter that a read position ("chapter:offset") names, counted from 1; "" for none. */
    public String format(String position) {
        if (position == null || position.indexOf(':') <= 0) {
            return "";
        }
        try {
            return APP.getResources().getString(R.string.notes_chapter, Integer.parseInt(position.substring(0, position.indexOf(':'))) + 1);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * The source of a book: an online book's by its row's type (8 an EPUB, 23 a text), a local
     * file's by its extension (.txt a plain book, .epub an EPUB, .chm a CHM); null for other files.
     */
    public static BookDeleter createBook(String path) {
        String ext = FILE.getExt(path).toLowerCase();
        BookItem row = DBAdapter.getInstance().queryBook(path);
        int type = row == null ? 0 : row.mType;
        if (type == 8) {
            return new EpubBook2(path);
        }
        if (type == 23) {
            return new PlainTextBook(path);
        }
        if ("chm".equals(ext)) {
            return new ChmBook(path);
        }
        if ("epub".equals(ext)) {
            return new EpubBook(path);
        }
        if ("txt".equals(ext)) {
            return new PlainBook(path);
        }
        return null;
    }
}
