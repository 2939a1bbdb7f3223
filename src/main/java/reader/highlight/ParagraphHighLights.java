package reader.highlight;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * The highlights of one paragraph, in the order they were added.
 */
public class ParagraphHighLights {
    public ArrayList<BookHighLight> highLights = new ArrayList<>();

    public void addHighLight(BookHighLight h) {
        highLights.add(h);
    }

    public void removeHighLight(long id) {
        for (int i = 0; i < highLights.size(); i++) {
            if (highLights.get(i).id == id) {
                highLights.remove(i);
                return;
            }
        }
    }

    public void updateHighLight(BookHighLight h) {
        for (int i = 0; i < highLights.size(); i++) {
            if (highLights.get(i).id == h.id) {
                highLights.set(i, h);
                return;
            }
        }
    }

    public BookHighLight findHighLight(long id) {
        for (BookHighLight h : highLights) {
            if (h.id == id) {
                return h;
            }
        }
        return null;
    }

    /**
     * The newest highlight of this paragraph that has a remark to show; inUi, when given, names the
     * start position it must have.
     */
    public BookHighLight getHighLight(BookItem book, String inUi) {
        for (int i = highLights.size() - 1; i >= 0; i--) {
            BookHighLight h = highLights.get(i);
            if ((book != null && h.bookId != book.mID) || TextUtils.isEmpty(h.remark)) {
                continue;
            }
            if (inUi == null || inUi.equals(h.positionS)) {
                return h;
            }
        }
        return null;
    }
}
