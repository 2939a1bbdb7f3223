package model;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.LinkedHashMap;

import app.cloud.BookInfoParser;

/**
 * A book's bookmarks, highlights and percent ideas from the database, each under its unique key.
 * The book is found by its online id (the number the cloud sync is given).
 */
public class BookNotes {
    public final long timestamp;
    public String bookId;
    public String bookName;
    public long version;
    public LinkedHashMap<String, NoteMark> marks = new LinkedHashMap<>();
    public LinkedHashMap<String, NoteMark> notes = new LinkedHashMap<>();
    public LinkedHashMap<String, NoteMark> scaleNotes = new LinkedHashMap<>();

    public BookNotes(long timestamp) {
        this.timestamp = timestamp;
    }

    /** False when no book on the shelf has this id. */
    public boolean load() {
        BookItem book = DBAdapter.getInstance().queryBookID((int) timestamp);
        if (book == null) {
            return false;
        }
        bookId = BookInfoParser.getBookUniqueName(book);
        bookName = book.mName;
        marks.clear();
        notes.clear();
        scaleNotes.clear();
        for (BookMark mark : DBAdapter.getInstance().queryBookMarksA(book.mID)) {
            marks.put(BookInfoParser.getMarkUnique(bookId, mark.mPositon), new NoteMark(mark.mID, mark.mDate));
            version = Math.max(version, mark.mDate);
        }
        for (BookHighLight h : DBAdapter.getInstance().queryHighLightsList(book.mID)) {
            NoteMark note = new NoteMark(h.id, h.style);
            if (h.isPercent()) {
                scaleNotes.put(h.getUnique(), note);
            } else {
                notes.put(BookInfoParser.getHighlightUnique(bookId, h.positionS, h.positionE), note);
            }
            version = Math.max(version, h.style);
        }
        return true;
    }
}
