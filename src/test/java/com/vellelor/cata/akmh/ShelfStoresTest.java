/*
 * Tests two stores directly, without any screen. The first is the list of shelf categories that
 * BookShelfClassManager saves in the config, read back after ConfigMgr.instance is cleared; the
 * second is the bookmarks table of BookmarkDbHelper. Each category is a ReadPosition whose anchor
 * holds the name and whose type holds the category type.
 */
package com.vellelor.cata.akmh;

import android.database.Cursor;

import com.torbedor.iReader.read.Config.ConfigMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.book.ReadPosition;
import app.bookmark.Bookmark;
import app.bookmark.BookmarkDbHelper;
import app.shelf.BookShelfClassManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ShelfStoresTest {
    private final AppHost host = new AppHost();

    /**
     * The cast keeps only the low 8 bits of type.
     */
    private static ReadPosition category(String name, int type) {
        ReadPosition category = new ReadPosition();
        category.anchor = name;
        category.type = (byte) type;
        return category;
    }

    @Test
    public void shelfCategoriesAreAddedAndListedFromTheConfig() {
        List<ReadPosition> categories = BookShelfClassManager.getInstance().loadBookShelfClassList();
        assertEquals(0, categories.size());
        categories.add(category("Novels", BookShelfClassManager.CLASS_TYPE_1));
        categories.add(category("", BookShelfClassManager.CLASS_TYPE_2));
        BookShelfClassManager.getInstance().saveBookShelfClassList(categories);

        // As after a restart: the list comes back from the stored config.
        ConfigMgr.instance = null;
        List<ReadPosition> listed = BookShelfClassManager.getInstance().loadBookShelfClassList();
        listed.add(category("History", BookShelfClassManager.CLASS_TYPE_3));
        BookShelfClassManager.getInstance().saveBookShelfClassList(listed);
        // Cleared again, so the last load reads what the second save wrote and not a list held in
        // memory.
        ConfigMgr.instance = null;
        listed = BookShelfClassManager.getInstance().loadBookShelfClassList();

        // Of Novels, the unnamed entry and History, only the two named ones come back. History's
        // chapterIndex must equal its name's hashCode even though the test never sets it.
        assertEquals("the unnamed one is not kept", 2, listed.size());
        assertEquals("Novels", listed.get(0).anchor);
        assertEquals(BookShelfClassManager.CLASS_TYPE_1, listed.get(0).type);
        assertEquals("History", listed.get(1).anchor);
        assertEquals("History".hashCode(), listed.get(1).chapterIndex);
    }

    private static Bookmark bookmark(String file, int page, long time) {
        Bookmark bookmark = new Bookmark();
        bookmark.setFileIdentity(file);
        bookmark.setPageIndex(page);
        bookmark.setAddedTime(time);
        return bookmark;
    }

    /**
     * Collects page indexes in the order that queryBookmarks returns its rows, and closes the
     * cursor afterwards.
     */
    private static List<Integer> pages(String file) {
        List<Integer> pages = new ArrayList<>();
        try (Cursor cursor = BookmarkDbHelper.getInstance().queryBookmarks(file)) {
            while (cursor.moveToNext()) {
                pages.add(BookmarkDbHelper.getInstance().cursorToBookmark(cursor).getPageIndex());
            }
        }
        return pages;
    }

    @Test
    public void bookmarksOfABookAreAddedListedAndDeleted() {
        BookmarkDbHelper db = BookmarkDbHelper.getInstance();
        db.insertBookmark(bookmark("a.pdf", 3, 100));
        db.insertBookmark(bookmark("a.pdf", 12, 200));
        db.insertBookmark(bookmark("b.pdf", 5, 300));

        // a.pdf's bookmarks were added at times 100 and 200, so page 12, the later one, comes
        // first. b.pdf's bookmark stays out of the list.
        assertEquals("newest first, this book only", "[12, 3]", pages("a.pdf").toString());
        assertEquals(200, db.getBookmark("a.pdf", 12).getAddedTime());

        // This bookmark has an added time of 0, yet page 12 goes, so deletion matches on file and
        // page rather than on time.
        db.deleteBookmark(bookmark("a.pdf", 12, 0));
        assertEquals("[3]", pages("a.pdf").toString());
        assertNull(db.getBookmark("a.pdf", 12));
        // Removes every bookmark of a.pdf and leaves b.pdf's page 5 in place.
        db.deleteBookmarksOf("a.pdf");
        assertEquals("[]", pages("a.pdf").toString());
        assertEquals("[5]", pages("b.pdf").toString());
    }
}
