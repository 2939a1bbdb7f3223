/*
 * Drives the plain-text reader over a 200-line novel and checks its bookmark, highlight, notes,
 * ideas and like features against the app database and a local Backend server. Each test writes
 * the novel, starts the reader, and presses toolbar buttons that it finds by child index. Data is
 * seeded straight into DBAdapter or into the server's ideas.json, and a reader is torn down and
 * reopened when it must load what was seeded. The ideas tests mark the book as online book 7 so
 * the idea loader asks the server, and they wait on background work with Backend.await. The server
 * is stopped once after all tests.
 */
package com.vellelor.cata.akmh;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.vellelor.cata.akmh.online.Backend;
import com.torbedor.iReader.tools.FILE;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.feedback.IdeaRequest;

import ideadb.IdeaDatabase;
import reader.highlight.HighLightStore;
import reader.highlight.IdeaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /**
     * Walks the fragment's root to its second child, then that child's first child, then the
     * button-th child. The tests press index 2 for the bookmark, 3 for ideas and 4 for notes, so a
     * change to that layout breaks every test.
     */
    private static void tap(Activity_BookBrowser_TXT reader, int button) {
        ((ViewGroup) ((ViewGroup) ((ViewGroup) reader.mFragment.getView()).getChildAt(1)).getChildAt(0)).getChildAt(button).performClick();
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

        // A second press on the same page adds nothing and shows the read_mark_exists toast.
        tap(reader, 2);
        assertEquals(1, DBAdapter.getInstance().queryBookMarksA(book.mID).size());
        assertEquals(host.app.getString(R.string.read_mark_exists), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Seeds a highlight by chapter and paragraph only, with no position string; the reader places
     * it from those two ids.
     */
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
        // The first reader is destroyed before seeding, so the reader opened next loads the new
        // rows when it starts.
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
        // Maps each span's covered text to its colour, so the check does not rely on span order.
        java.util.Map<String, Integer> marked = new java.util.HashMap<>();
        for (BackgroundColorSpan span : spans) {
            marked.put(page.subSequence(page.getSpanStart(span), page.getSpanEnd(span)).toString(), span.getBackgroundColor());
        }
        assertEquals(Integer.valueOf(0xFFE8554D), marked.get("Line 3 of the night."));
        assertEquals(Integer.valueOf(0xFF42A9F1), marked.get("Line 5 of the night."));
    }

    /** The Notes button lists the book's highlights and ideas as note rows; a tap opens the note menu. */
    @Test
    public void theNotesButtonListsTheBooksNotesAndATapDeletesOne() {
        Activity_BookBrowser_TXT reader = openNovel();
        BookHighLight h = new BookHighLight();
        h.bookId = reader.mFragment.bookHolder.mBook.mID;
        // positionS "1:0" puts the note in chapter index 1, which the row shows as chapter 2
        // through notes_chapter.
        h.positionS = "1:0";
        h.summary = "Line 2 of the night.";
        h.remark = "A dark one";
        h.style = System.currentTimeMillis();
        h.color = 0xFF42A9F1;
        h.mIdea = new ParagraphIdeaBean();
        DBAdapter.getInstance().insertHighLight(h);

        tap(reader, 4);
        // Idling the main looper lets the note list fill before its first row is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = reader.mFragment.mNoteList.getChildAt(0);
        notes.holder.LocalNoteViewHolder holder = (notes.holder.LocalNoteViewHolder) reader.mFragment.mNoteList.getChildViewHolder(row);
        assertEquals(host.app.getString(R.string.notes_chapter, 2), holder.chapterNameText.getText().toString());
        assertEquals("Line 2 of the night.", holder.quotationText.getText().toString());
        assertEquals("A dark one", holder.noteText.getText().toString());
        assertEquals(View.VISIBLE, holder.noteText.getVisibility());

        row.performClick();
        // The first item of the note menu deletes the note: afterwards the database holds no
        // highlights for the book and the list is empty.
        reader.mFragment.mNoteMenu.getListView().performItemClick(null, 0, 0);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(DBAdapter.getInstance().queryHighLightsList(h.bookId).isEmpty());
        assertEquals(0, reader.mFragment.mNoteList.getAdapter().getItemCount());
    }

    /**
     * Stops the shared Backend once after every test in the class, since the online tests start
     * it.
     */
    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    /** The novel as the online book 7, with its own remark on line 3 and others' ideas on the server. */
    private Activity_BookBrowser_TXT openOnlineNovel() throws Exception {
        // The server holds three ideas for book 7, in chapters 1, 2 and 4, and only 'a' carries a
        // likeNum (2).
        Backend.start();
        Backend.write("ideas.json", "{'7': [{'id': 'a', 'chapterId': 1, 'paragraphId': 3, 'content': 'Good line', 'userId': 'ann',"
                + " 'time': 5, 'topicId': 't1', 'circleId': 'c1', 'likeNum': 2},"
                + " {'id': 'b', 'chapterId': 2, 'paragraphId': 1, 'content': 'Later', 'userId': 'ann', 'time': 6, 'topicId': 't2', 'circleId': 'c1'},"
                + " {'id': 'c', 'chapterId': 4, 'paragraphId': 2, 'content': 'Far on', 'userId': 'ann', 'time': 7, 'topicId': 't3', 'circleId': 'c1'}]}");
        // A first open creates the book's database row. The book is then made online book 7 and
        // given the reader's own remark on chapter 1 paragraph 3, and a second open loads both.
        Activity_BookBrowser_TXT reader = openNovel();
        BookItem book = reader.mFragment.bookHolder.mBook;
        host.controllers.get(host.controllers.size() - 1).pause().stop().destroy();
        book.mBookID = 7;
        DBAdapter.getInstance().updateBook(book);
        BookHighLight mine = new BookHighLight();
        mine.bookId = book.mID;
        mine.summary = "Line 3 of the night.";
        mine.remark = "My remark";
        mine.style = 1;
        mine.mIdea = new ParagraphIdeaBean();
        mine.mIdea.chapterId = 1;
        mine.mIdea.paragraphId = 3;
        DBAdapter.getInstance().insertHighLight(mine);
        return openNovel();
    }

    private static BookBrowserFragment.IdeaListAdapter ideas(final Activity_BookBrowser_TXT reader) throws Exception {
        tap(reader, 3);
        // The idea adapter is built only after the server answers, so the helper waits for it
        // before returning.
        Backend.await(() -> reader.mFragment.mIdeaAdapter != null);
        return reader.mFragment.mIdeaAdapter;
    }

    @Test
    public void aChaptersIdeasLoadFromTheServerAfterTheReadersOwnAndTheirCountsAreKept() throws Exception {
        Activity_BookBrowser_TXT reader = openOnlineNovel();
        BookBrowserFragment.IdeaListAdapter adapter = ideas(reader);
        // Chapter 1 has two entries: the reader's own remark first, then server idea 'a'; 'b' and
        // 'c' belong to other chapters.
        assertEquals(2, adapter.getCount());
        assertEquals("My remark", ((LocalIdeaBean) adapter.getItem(0)).remark);
        assertEquals("Good line", ((IdeaItem) adapter.getItem(1)).content);
        // The fetch took chapter 1 and those after it: their paragraphs' counts stay cached.
        HighLightStore cache = reader.mFragment.mIdeaLoader.getCache();
        assertEquals(Integer.valueOf(1), cache.getParagraphCounts().get(1).get(3.0));
        assertEquals(Integer.valueOf(1), cache.getParagraphCounts().get(2).get(1.0));
        assertEquals(1, reader.mFragment.mIdeaLoader.countIdeas(1, null, null));
        // Those of chapters further than one away go to the database.
        assertFalse(cache.getParagraphCounts().containsKey(4));
        // Chapter 4's count is written to IdeaDatabase in the background, so the test waits for it
        // before reading paragraph 2.0.
        Backend.await(() -> IdeaDatabase.getInstance().queryChapters(7, false, new Integer[]{4}).containsKey(4));
        assertEquals(Integer.valueOf(1), IdeaDatabase.getInstance().queryChapters(7, false, new Integer[]{4}).get(4).get(2.0));

        // After the idea list is closed and reopened, the list endpoint's hit count stays the
        // same, so the second open is served from the cache.
        reader.mFragment.mIdeaDialog.dismiss();
        int fetched = Backend.server.hits("/zybk/api/idea/list");
        ideas(reader);
        assertEquals(fetched, Backend.server.hits("/zybk/api/idea/list"));
    }

    /** The server counts a paragraph's ideas beyond those that it sends in the list. */
    @Test
    public void aParagraphsCountFromTheServerIsKeptOverTheIdeasItSent() throws Exception {
        BookItem book = new BookItem();
        book.mBookID = 7;
        // Single quotes keep the JSON readable in Java and are swapped for double quotes before
        // parsing. The chapters section says 5 for paragraph 3 while only one idea is sent, and
        // the 5 is kept.
        HighLightStore store = new IdeaRequest(book, true).parseBody(("{'chapters': [{'chapterId': 1, 'paragraphs': [{'paragraphId': 3, 'count': 5}]}],"
                + " 'ideas': [{'id': 'a', 'chapterId': 1, 'paragraphId': 3, 'content': 'Good line'}]}").replace('\'', '"'));
        assertEquals(Integer.valueOf(5), store.getParagraphCounts().get(1).get(3.0));
        assertEquals(1, store.getIdeas().size());
    }

    @Test
    public void aLikeCountsOnceAndASecondTakesItBackAndAFailureRevertsTheRow() throws Exception {
        final Activity_BookBrowser_TXT reader = openOnlineNovel();
        BookBrowserFragment.IdeaListAdapter adapter = ideas(reader);
        ListView list = new ListView(reader);
        final View row = adapter.getView(1, null, list);
        final IdeaItem idea = (IdeaItem) adapter.getItem(1);
        TextView count = (TextView) row.findViewById(R.id.idea_like_count);
        assertEquals("2", count.getText().toString());

        row.findViewById(R.id.idea_like_icon).performClick();
        // The count goes to 3 at once, before the server answers. The test then waits for liked to
        // be set and for the icon to be clickable again before the next tap.
        assertEquals("3", count.getText().toString());
        Backend.await(() -> idea.liked);
        assertEquals(3, idea.likeNum);
        Backend.await(() -> row.findViewById(R.id.idea_like_icon).isClickable());

        row.findViewById(R.id.idea_like_icon).performClick();
        // A second tap takes the like back, leaving likeNum and the shown count at 2.
        Backend.await(() -> !idea.liked);
        assertEquals(2, idea.likeNum);
        assertEquals("2", count.getText().toString());
        Backend.await(() -> row.findViewById(R.id.idea_like_icon).isClickable());

        // Without a network nothing is sent.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // The active network is saved here and restored after this step, so later steps and tests
        // still send requests.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        int sent = Backend.server.hits("/zybk/api/idea/praise");
        row.findViewById(R.id.idea_like_icon).performClick();
        assertEquals(host.app.getString(R.string.booklist_detail_do_like_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, Backend.server.hits("/zybk/api/idea/praise"));
        assertEquals("2", count.getText().toString());
        Shadows.shadowOf(cm).setActiveNetworkInfo(active);

        // The server no longer knows the idea: the row goes back to what it was.
        Backend.write("ideas.json", "{'7': []}");
        // With the server's ideas for book 7 emptied, the count still moves to 3 first, then
        // returns to 2 with the detail_vote_fail toast once the request fails.
        row.findViewById(R.id.idea_like_icon).performClick();
        assertEquals("3", count.getText().toString());
        Backend.await(() -> host.app.getString(R.string.detail_vote_fail).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("2", count.getText().toString());
        assertFalse(idea.liked);
    }

    @Test
    public void aLikeThatCannotReachTheServerRevertsTheRow() throws Exception {
        final Activity_BookBrowser_TXT reader = openOnlineNovel();
        BookBrowserFragment.IdeaListAdapter adapter = ideas(reader);
        final View row = adapter.getView(1, null, new ListView(reader));
        TextView count = (TextView) row.findViewById(R.id.idea_like_count);
        // Port 1 on the loopback address is not served, so the like request fails. The finally
        // block points the host back at the Backend's port for the steps and tests that follow.
        URL.setHost("127.0.0.1:1");
        try {
            row.findViewById(R.id.idea_like_icon).performClick();
            assertEquals("3", count.getText().toString());
            Backend.await(() -> row.findViewById(R.id.idea_like_icon).isClickable());
        } finally {
            URL.setHost("127.0.0.1:" + Backend.server.getPort());
        }
        assertEquals(host.app.getString(R.string.detail_vote_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("2", count.getText().toString());
        assertFalse(((IdeaItem) adapter.getItem(1)).liked);
    }
}
