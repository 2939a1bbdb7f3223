/*
 * Checks the shelf's online update check for comics against the backend. The test stores comic
 * records in the database and writes the server's chapter counts. It then sends the shelf an
 * intent whose data asks for the check, and polls the database until the new count appears.
 */
package com.vellelor.cata.akmh;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Book.BookItem;

import com.vellelor.cata.akmh.online.Backend;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cartoon.CartoonUtil;

import static org.junit.Assert.assertEquals;

/**
 * The comic jobs, as the app reaches them: the shelf's update check counts a comic's chapters as
 * the comic keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicTest {
    /**
     * Supplies the application context for the shelf intent.
     */
    private final AppHost host = new AppHost();

    /**
     * The backend is started inside the test and stopped once, after the whole class.
     */
    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /**
     * Stores a comic record under the book folder; mChapterCount is the count the update check
     * compares with the server's.
     */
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
    public void theUpdateCheckFlagsAComicWithMoreChaptersOnTheServerThanItKeeps() throws Exception {
        Backend.start();
        // Server counts: 7003 has 12 chapters against the 10 it keeps, and 7004 has 8 against 8.
        Backend.write("chapter_counts.json", "{'7003':{'count':12},'7004':{'count':8}}");
        addComic(7003, null, 200, 10);
        addComic(7004, null, 100, 8);
        Robolectric.buildActivity(ActivityBookShelf.class).setup()
                .newIntent(new Intent(host.app, ActivityBookShelf.class).setData(Uri.parse("local://CheckUpdateOnline")));
        // 7003's new count becomes the server's 12; 7004's stays 0 because its counts match.
        Backend.await(() -> DBAdapter.getInstance().queryBookID(7003).mNewChapCount == 12);
        assertEquals(0, DBAdapter.getInstance().queryBookID(7004).mNewChapCount);
    }
}
