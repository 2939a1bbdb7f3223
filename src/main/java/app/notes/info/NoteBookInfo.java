package app.notes.info;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

/**
 * A book's notebook as the cloud keeps it: the book (its cloud name in bookPath), its bookmarks and
 * its highlights with their ideas.
 */
public class NoteBookInfo {
    public String bookPath;
    public String bookName;
    public int bookType;
    public long lastUpdateTime;
    public String readPercent;
    public String readPosition;
    public ArrayList<BookMark> bookMarks;
    public ArrayList<BookHighLight> highLights;

    public void addMark(BookMark mark) {
        if (bookMarks == null) {
            bookMarks = new ArrayList<>();
        }
        bookMarks.add(mark);
    }

    public void addHighLight(BookHighLight highLight) {
        if (highLights == null) {
            highLights = new ArrayList<>();
        }
        highLights.add(highLight);
    }
}
