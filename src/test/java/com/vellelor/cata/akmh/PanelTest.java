package com.vellelor.cata.akmh;

import android.content.Intent;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The reader's bookmarks, highlights, ideas and likes, reached from the reader's page.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private final AppHost host = new AppHost();

    private Activity_BookBrowser_TXT openNovel() {
        String path = PATH.getBookDir() + "novel.txt";
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            text.append("Line ").append(i).append(" of the night.\n");
        }
        FILE.writePathContent(path, text.toString());
        return (Activity_BookBrowser_TXT) host.start(new Intent(host.app, Activity_BookBrowser_TXT.class).putExtra("FilePath", path));
    }

    private static void tap(Activity_BookBrowser_TXT reader, int button) {
        ((ViewGroup) ((ViewGroup) reader.mFragment.getView()).getChildAt(1)).getChildAt(button).performClick();
    }

    @Test
    public void theBookmarkButtonMarksThePageThatShowsOnce() {
        Activity_BookBrowser_TXT reader = openNovel();
        tap(reader, 1);
        tap(reader, 2);
        BookItem book = reader.mFragment.bookHolder.mBook;
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(book.mID);
        assertEquals(1, marks.size());
        assertEquals(reader.mFragment.bookHolder.mLayoutCore.getPosition(), marks.get(0).mPositon);
        assertTrue(marks.get(0).mSummary.length() > 0 && reader.mFragment.mPageView.getText().toString().startsWith(marks.get(0).mSummary));

        tap(reader, 2);
        assertEquals(1, DBAdapter.getInstance().queryBookMarksA(book.mID).size());
        assertEquals(host.app.getString(R.string.read_mark_exists), ShadowToast.getTextOfLatestToast());
    }
}
