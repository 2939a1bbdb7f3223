package app.bookshelf;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import app.book.BookHolder;
import app.image.BitmapHelper;

/**
 * Finds and removes the shelf's own records of books.
 */
public class ShelfBookManager {
    /** Sent to the app's handler once a book is off the shelf. */
    public static final int MSG_BOOK_DELETED = 920024;
    public static final ShelfBookManager instance = new ShelfBookManager();

    public static ShelfBookManager getInstance() {
        return instance;
    }

    /**
     * The path under which the shelf keeps the book: the holder's own path when the shelf has it,
     * else the shelf's copy of the same book id; empty when the shelf has neither.
     */
    public String findBookPath(BookHolder holder) {
        if (!TextUtils.isEmpty(holder.bookPath) && DBAdapter.getInstance().queryBook(holder.bookPath) != null) {
            return holder.bookPath;
        }
        if (!holder.isBookIdEmpty()) {
            BookItem item = DBAdapter.getInstance().queryBookID(holder.bookId);
            if (item != null) {
                return item.mFile;
            }
        }
        return "";
    }

    /** Deletes the book's record, cover and file. */
    public void deleteBook(String bookPath) {
        BitmapHelper.deleteBookCover(bookPath);
        DBAdapter.getInstance().deleteBook(bookPath);
        FILE.delete(bookPath);
        APP.sendEmptyMessage(MSG_BOOK_DELETED);
    }
}
