package com.vellelor.cata.akmh;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;

import com.vellelor.cata.akmh.online.Backend;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cartoon.CartoonUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comic reader's jobs, as the app reaches them: a shelf comic opens in the comic reader, and
 * the shelf's update check counts a comic's chapters as the comic keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicTest {
    private final AppHost host = new AppHost();

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    private static void addComic(int bookId, String readPosition, long readTime) {
        addComic(bookId, readPosition, readTime, 0);
    }

    private static void addComic(int bookId, String readPosition, long readTime, int chapters) {
        BookItem item = new BookItem();
        item.mFile = PATH.getBookDir() + "comic" + bookId;
        item.mName = "comic " + bookId;
        item.mBookID = bookId;
        item.mDownTotalSize = CartoonUtil.CARTOON_DOWN_TOTAL_SIZE;
        item.mReadPosition = readPosition;
        item.mReadTime = readTime;
        item.mChapterCount = chapters;
        DBAdapter.getInstance().insertBook(item);
    }

    @Test
    public void aTapOnAShelfComicOpensTheComicReaderAtItsSavedChapterAndPage() {
        addComic(7001, "3,5", 200);
        addComic(7002, null, 100);
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        BookShelfFragment shelf = (BookShelfFragment) home.getCurrentFragment();

        shelf.shelfGrid.performItemClick(null, 0, 0);
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CartoonUtil.CARTOON_ACTIVITY, reader.getComponent().getClassName());
        assertEquals("7001", reader.getStringExtra("cartoonId"));
        assertEquals(3, reader.getIntExtra("paintId", 0));
        assertEquals(5, reader.getIntExtra("pageId", 0));

        shelf.shelfGrid.performItemClick(null, 1, 1);
        reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals("7002", reader.getStringExtra("cartoonId"));
        assertEquals(1, reader.getIntExtra("paintId", 0));
        assertEquals(1, reader.getIntExtra("pageId", 0));
    }

    @Test
    public void theUpdateCheckFlagsAComicWithMoreChaptersOnTheServerThanItKeeps() throws Exception {
        Backend.start();
        Backend.write("chapter_counts.json", "{'7003':{'count':12},'7004':{'count':8}}");
        addComic(7003, null, 200, 10);
        addComic(7004, null, 100, 8);
        Robolectric.buildActivity(ActivityBookShelf.class).setup()
                .newIntent(new Intent(host.app, ActivityBookShelf.class).setData(Uri.parse("local://CheckUpdateOnline")));
        Backend.await(() -> DBAdapter.getInstance().queryBookID(7003).mNewChapCount == 12);
        assertEquals(0, DBAdapter.getInstance().queryBookID(7004).mNewChapCount);
    }
}
