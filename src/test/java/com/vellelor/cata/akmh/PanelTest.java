package com.vellelor.cata.akmh;

import android.content.Intent;
import android.view.ViewGroup;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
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

    private static void highlight(long bookId, int chapterId, double paragraphId, String summary, int color) {
        BookHighLight h = new BookHighLight();
        h.bookId = bookId;
        h.summary = summary;
        h.color = color;
        h.mIdea = new ParagraphIdeaBean();
        h.mIdea.chapterId = chapterId;
        h.mIdea.paragraphId = paragraphId;
        DBAdapter.getInstance().insertHighLight(h);
    }

    @Test
    public void savedHighlightsShowByChapterAndParagraph() {
        Activity_BookBrowser_TXT reader = openNovel();
        long bookId = reader.mFragment.bookHolder.mBook.mID;
        host.controllers.get(host.controllers.size() - 1).pause().stop().destroy();
        highlight(bookId, 1, 3, "Line 3 of the night.", 0xFFE8554D);
        highlight(bookId, 1, 5, "Line 5 of the night.", 0xFF42A9F1);
        highlight(bookId, 2, 3, "Line 4 of the night.", 0xFF56BB36);
        highlight(bookId, 0, 0, "Line 6 of the night.", 0xFFA45FDF);

        reader = openNovel();
        assertEquals(2, reader.mFragment.mHighLights.highLights.get(1).size());
        Spanned page = (Spanned) reader.mFragment.mPageView.getText();
        BackgroundColorSpan[] spans = page.getSpans(0, page.length(), BackgroundColorSpan.class);
        assertEquals(2, spans.length);
        java.util.Map<String, Integer> marked = new java.util.HashMap<>();
        for (BackgroundColorSpan span : spans) {
            marked.put(page.subSequence(page.getSpanStart(span), page.getSpanEnd(span)).toString(), span.getBackgroundColor());
        }
        assertEquals(Integer.valueOf(0xFFE8554D), marked.get("Line 3 of the night."));
        assertEquals(Integer.valueOf(0xFF42A9F1), marked.get("Line 5 of the night."));
    }
}
