package chapter.update;

import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

/**
 * Checks the shelf's magazines for new issues. It collects the magazines from the provider; the
 * issue request to the server comes with the chapter-update job.
 */
public class MagazineUpdater {
    public static final int TYPE_MAGAZINE = 5;
    public ArrayList<BookUpdateItem> books = new ArrayList<>();

    public void checkUpdate(UpdateBookProvider provider) {
        ArrayList<BookUpdateItem> list = provider == null ? null : provider.getUpdateBooks(TYPE_MAGAZINE);
        books = list == null ? new ArrayList<BookUpdateItem>() : list;
        LOG.I("MagazineUpdater", books.size() + " magazines to check");
    }
}
