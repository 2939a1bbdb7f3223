package epub.chapter;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * A book that the layout core lays out, named by its format code (an online book's row type):
 * the LayoutBook under the names that its online formats use.
 */
public abstract class AbsBook extends LayoutBook {
    /** The shelf row: mBook. */
    public BookItem bookItem;
    /** The layout core: mLayoutCore. */
    public LayoutCore layoutCore;

    public AbsBook(String bookPath) {
        super(bookPath);
        bookItem = mBook;
        layoutCore = mLayoutCore;
    }

    public abstract int getFormatCode();

    /** Whether the book's chapters are kept on the device once read. */
    public boolean isCacheable() {
        return true;
    }

    @Override
    public int getBookType() {
        return getFormatCode();
    }

    @Override
    public boolean isSerialBook() {
        return false;
    }
}
