package app.cloud;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * Keys that name a book in the note and idea services.
 */
public class BookInfoParser {
    /** An online book's id; empty for a local book, which has none. */
    public static String getBookKey(BookItem book) {
        return book == null || book.mBookID <= 0 ? "" : String.valueOf(book.mBookID);
    }
}
