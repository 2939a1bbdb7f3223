/*
 * Loads a book's list of old highlights from the database when constructed and lets callers take
 * single highlights out of it by id.
 */
package reader.highlight;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * 旧笔记列表
 */
public class OldHighLightList {
    public ArrayList<BookHighLight> oldHighLights;
    public BookItem book;

    public OldHighLightList(BookItem book) {
        this.book = book;
        loadOldHighLights();
    }

    public void loadOldHighLights() {
        this.oldHighLights = DBAdapter.getInstance().queryOldHighLightList(book.mID);
    }

    /**
     * Removes and returns only the first entry with this id, or returns null when the list is null
     * or has no match; a null element in the list would throw on h.id.
     */
    public BookHighLight removeOldHighLight(long id) {
        if (oldHighLights == null) {
            return null;
        }
        for (int i = 0; i < oldHighLights.size(); i++) {
            BookHighLight h = oldHighLights.get(i);
            if (h.id == id) {
                oldHighLights.remove(i);
                return h;
            }
        }
        return null;
    }
}
