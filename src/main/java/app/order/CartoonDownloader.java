package app.order;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Runs the orders of the book being bought: its id, and whether its next chapters are bought by
 * themselves (auto order).
 */
public class CartoonDownloader {
    public static volatile CartoonDownloader instance;
    public int bookId;
    public boolean autoOrder;

    public static CartoonDownloader getInstance() {
        if (instance == null) {
            synchronized (CartoonDownloader.class) {
                if (instance == null) {
                    instance = new CartoonDownloader();
                }
            }
        }
        return instance;
    }

    public int getBookId() {
        return bookId;
    }

    public boolean isAutoOrder() {
        return autoOrder;
    }

    /** The auto order of the book changed: its shelf row keeps it. */
    public void onAutoOrderChanged() {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book != null && book.mAutoOrder != (autoOrder ? 1 : 0)) {
            book.mAutoOrder = autoOrder ? 1 : 0;
            DBAdapter.getInstance().updateBook(book);
        }
    }
}
