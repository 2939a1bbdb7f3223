package app.cloud;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.Comparator;

import model.BookInfo;

import org.json.JSONObject;

/**
 * Keys that name a book and its notes in the note and idea services, and the cloud shelf's book
 * entries.
 */
public class BookInfoParser {
    /** An online book's id; empty for a local book, which has none. */
    public static String getBookKey(BookItem book) {
        return book == null || book.mBookID <= 0 ? "" : String.valueOf(book.mBookID);
    }

    /** The name a book's notes go under in the cloud: its online id; empty for a local book. */
    public static String getBookUniqueName(BookItem book) {
        return getBookKey(book);
    }

    /** A bookmark's key: the book's name and the mark's position. */
    public static String getMarkUnique(String bookUniqueName, String position) {
        return bookUniqueName + "#" + position;
    }

    /** A comic bookmark's key, built as a book's. */
    public static String buildNoteId(String cartoonId, String position) {
        return getMarkUnique(cartoonId, position);
    }

    /** A highlight's key: the book's name and the highlight's start and end. */
    public static String getHighlightUnique(String bookUniqueName, String positionStart, String positionEnd) {
        return bookUniqueName + "#" + positionStart + "#" + positionEnd;
    }

    /** A highlight's key from the book named as the cloud notebook names it. */
    public static String buildUnique(String bookPath, String positionStart, String positionEnd) {
        return getHighlightUnique(bookPath, positionStart, positionEnd);
    }

    /** A cloud shelf entry, or null when it names no book. */
    public static BookInfo parse(JSONObject json) {
        String bookId = json.optString("bookId", "");
        if (bookId.length() == 0) {
            return null;
        }
        BookInfo info = new BookInfo();
        info.bookId = bookId;
        info.bookName = json.optString("bookName", "");
        info.author = json.optString("author", "");
        info.type = json.optInt("type", 0);
        info.updateTime = json.optLong("updateTime", 0);
        return info;
    }

    /** Newest on the cloud shelf first. */
    public static Comparator<BookInfo> getComparator() {
        return new Comparator<BookInfo>() {
            @Override
            public int compare(BookInfo a, BookInfo b) {
                return Long.compare(b.updateTime, a.updateTime);
            }
        };
    }
}
