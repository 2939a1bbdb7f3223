/*
 * Builds one click event per call and hands it to Util.clickEvent; the shared INSTANCE keeps no
 * state between calls.
 */
package readlog;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

/** The comic reader's reading log: chapter events (28, a chapter read) go to the event tracker. */
public class CartoonLogManager {
    public static final CartoonLogManager INSTANCE = new CartoonLogManager();

    public static CartoonLogManager getInstance() {
        return INSTANCE;
    }

    public void logChapterEvent(BookItem book, int chapterIndex, int event, String chapterName) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        // The book must not be null, since its name and id name the page.
        data.page_name = book.mName;
        data.page_key = String.valueOf(book.mBookID);
        // The event number is appended to the resource type, e.g. event 28 gives "chapter_28"; the
        // chapter index travels as text under "chapter".
        data.cli_res_type = "chapter_" + event;
        data.cli_res_name = chapterName;
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("chapter", String.valueOf(chapterIndex));
        data.ext = ext;
        Util.clickEvent(data);
    }
}
