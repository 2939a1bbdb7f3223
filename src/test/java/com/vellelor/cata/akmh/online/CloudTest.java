/*
 * Robolectric tests drive the reader, the Mine tab and the cloud pages through AppHost against a
 * local server from Backend, then check both the app's database and the server's recorded state
 * (cloudNotes, cloudDeleted, sessions and per-path request counts from hits). Before each test the
 * server reference is refreshed and users.json is rewritten with the account alice, and the server
 * is stopped once after the whole class. signIn must run before any cloud call; it registers the
 * session s1 on the server and then logs the account in. shelveBook and openBook put a small EPUB
 * on the shelf and open it, and close tears the reader down, which is when the tests expect notes
 * to be backed up.
 */
package com.vellelor.cata.akmh.online;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.cloud.AlbumDeleteTask;
import app.cloud.BookDeleteTask;
import app.cloud.NoteCloudManager;
import app.cloud.NoteDeleteTask;
import model.BookListCallback;
import router.ActivityPageHost;
import server.StandInServer;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.awaitTimed;
import static com.vellelor.cata.akmh.online.Backend.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud notes: a book's notes backed up on close and restored on open, the cloud page (Mine →
 * cloud) with its notebooks and cloud shelf, their deletes and the shelf's restore.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * One host for the test instance; it starts activities, reports the current one and advances
     * queued work with run.
     */
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Backend.start hands back the server whose maps and hit counts the assertions read, so it
        // is fetched anew for each test.
        server = Backend.start();
        write("users.json", "{'alice':{'password':'pw','nick':'Alice'}}");
    }

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    /** Signs alice in with a session the server handed out (or, with known false, one it never did). */
    private void signIn(boolean known) {
        // With known false the server has no entry for s1, while the client below still logs in
        // with it, so requests carry a session the server does not recognise.
        if (known) {
            server.sessions.put("s1", "alice");
        }
        Account.getInstance().onLogin("alice", "s1");
    }

    /** Puts the online book 77 (an EPUB) on the shelf. */
    private static BookItem shelveBook() throws Exception {
        String path = PATH.getBookDir() + "cloudy.epub";
        // The book directory may not exist in a fresh sandbox, and FileOutputStream cannot create
        // missing parents.
        new java.io.File(path).getParentFile().mkdirs();
        // The archive is a minimal EPUB: container.xml points at content.opf, whose title Cloudy
        // and identifier 77 are the values the tests later find as the notebook's bookname and
        // key.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
            put(zip, "content.opf", "<package><metadata><dc:title>Cloudy</dc:title><dc:identifier>77</dc:identifier></metadata>"
                    + "<manifest><item id=\"c1\" href=\"c1.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "c1.xhtml", "<html><body><h1>One</h1><p>Clouds gather over the hill.</p></body></html>");
        }
        DBAdapter.getInstance().insertBook(new BookItem(path));
        // The row is read back so that the returned item carries the database id (mID) the note
        // queries use.
        return DBAdapter.getInstance().queryBook(path);
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** Opens the shelf's first book in the reader. */
    private Activity_BookBrowser_TXT openBook() throws Exception {
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        ((BookShelfFragment) home.getCurrentFragment()).shelfGrid.performItemClick(null, 0, 0);
        host.run(500);
        return (Activity_BookBrowser_TXT) host.current();
    }

    private void close(Activity_BookBrowser_TXT reader) {
        // finish alone only marks the activity; destroyFinished runs its teardown, which is what
        // triggers the backup the tests wait for.
        reader.finish();
        host.destroyFinished();
    }

    /** Mine → cloud. */
    private CloudFragment openCloud() throws Exception {
        ActivityBookShelf home = Backend.startHome(host);
        home.mTabBar.getChildAt(MainTabConfig.TAB_NORMAL_MINE_INDEX).performClick();
        // Idling the main looper commits the tab switch so getCurrentFragment returns the Mine
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        MineFragment mine = (MineFragment) home.getCurrentFragment();
        ((android.view.ViewGroup) mine.mAvatar.getParent()).getChildAt(4 + MineFragment.ROW_CLOUD).performClick();
        host.run(200);
        return (CloudFragment) page();
    }

    private android.support.v4.app.Fragment page() {
        // Only valid once a page has opened in an ActivityPageHost; it returns that host's first
        // fragment.
        return ((ActivityPageHost) host.current()).getSupportFragmentManager().getFragments().get(0);
    }

    /** Taps the delete button of the list's row. */
    private static void delete(ListView list, int row) {
        // A fresh row view is built from the adapter and its delete button clicked, so only the
        // button's click handler matters, not the row's place on screen.
        list.getAdapter().getView(row, null, list).findViewById(R.id.cloud_item_delete).performClick();
    }

    private JSONObject notebook(String bookId) {
        // Gives null when alice has no notebook for the id; callers check containsKey("alice")
        // first because the outer lookup is not guarded.
        return server.cloudNotes.get("alice").get(bookId);
    }

    @Test
    public void closingABookBacksUpItsNotesAndOpeningItOnANewInstallRestoresThem() throws Exception {
        signIn(true);
        BookItem book = shelveBook();
        Activity_BookBrowser_TXT reader = openBook();
        // One bookmark comes from the reader; the highlight goes straight into the database so its
        // positions 0:10 to 0:20 are known, which makes its cloud key 77#0:10#0:20.
        reader.mFragment.addBookmark();
        BookHighLight highLight = new BookHighLight();
        highLight.bookId = book.mID;
        highLight.positionS = "0:10";
        highLight.positionE = "0:20";
        highLight.summary = "gather over";
        highLight.remark = "nice";
        highLight.color = 0xff88cc00;
        highLight.style = 1000;
        highLight.mIdea = new ParagraphIdeaBean();
        DBAdapter.getInstance().insertHighLight(highLight);
        close(reader);
        // The containsKey check keeps notebook() from dereferencing a missing alice entry while
        // the backup is still in flight.
        await(() -> server.cloudNotes.containsKey("alice") && notebook("77") != null
                && notebook("77").getJSONObject("notes").length() == 1);
        assertEquals(1, notebook("77").getJSONObject("marks").length());
        assertEquals("Cloudy", notebook("77").getString("bookname"));

        // Removing the local bookmarks and highlights leaves the database as on a new install, so
        // the reopen below can only get them back from the cloud.
        DBAdapter.getInstance().deleteBookMarkByBookId(book.mID);
        DBAdapter.getInstance().deleteHighLightByBookId(book.mID);
        reader = openBook();
        await(() -> DBAdapter.getInstance().queryHighLightsList(book.mID).size() == 1);
        BookHighLight restored = DBAdapter.getInstance().queryHighLightsList(book.mID).get(0);
        assertEquals("nice", restored.remark);
        assertEquals("0:20", restored.positionE);
        assertEquals(0xff88cc00, restored.color);
        List<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(book.mID);
        assertEquals(1, marks.size());

        // A note that the cloud holds newer than the book is not sent back over it.
        JSONObject cloudNote = notebook("77").getJSONObject("notes").getJSONObject("77#0:10#0:20");
        // A marktime of 2000 makes the cloud copy newer than the local one; the backup count is
        // read before closing so the wait is for exactly one more backup, after which the cloud
        // remark must still be the edited one.
        cloudNote.put("remark", "edited elsewhere").put("marktime", 2000);
        int backups = server.hits("/zycloud/api/backup");
        close(reader);
        await(() -> server.hits("/zycloud/api/backup") == backups + 1);
        assertEquals("edited elsewhere", notebook("77").getJSONObject("notes").getJSONObject("77#0:10#0:20").getString("remark"));
    }

    @Test
    public void signedOutOrWithAutoCloudOffNothingIsSent() throws Exception {
        // First pass: no signIn, so the bookmark is saved locally only.
        BookItem book = shelveBook();
        Activity_BookBrowser_TXT reader = openBook();
        reader.mFragment.addBookmark();
        close(reader);

        signIn(true);
        // Second pass: signed in but automatic cloud sync off; the flag is set back afterwards
        // because ConfigMgr is a shared singleton.
        ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud = false;
        close(openBook());
        // Gives any request that was started time to reach the server before the zero counts are
        // checked.
        host.run(500);
        ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud = true;
        assertEquals(0, server.hits("/zycloud/api/restore"));
        assertEquals(0, server.hits("/zycloud/api/version"));
        assertEquals(0, server.hits("/zycloud/api/backup"));
        assertEquals(1, DBAdapter.getInstance().queryBookMarksA(book.mID).size());
    }

    @Test
    public void theCloudPageListsNotebooksOneShowsItsNotesAndDeletesThem() throws Exception {
        // One notebook for book 77 with two notes, so the list should show it with a note count of
        // 2.
        write("cloud_notes.json", "{'alice':[{'bookid':'77','bookname':'Cloudy','marks':[],'notes':["
                + "{'uniquecheck':'77#0:1#0:5','summary':'Clouds','remark':'grey','positionstart':'0:1','positionend':'0:5','positionstartl':1,'marktime':5},"
                + "{'uniquecheck':'77#0:10#0:20','summary':'the hill','remark':'green','positionstart':'0:10','positionend':'0:20','positionstartl':10,'marktime':6}]}]}");
        signIn(true);
        CloudFragment cloud = openCloud();
        await(() -> cloud.mNoteBooks.size() == 1);
        assertEquals(2, cloud.mNoteBooks.get(0).mNotenums);

        // Tapping the first notebook opens its note list as the current page.
        cloud.mList.performItemClick(null, 0, 0);
        host.run(200);
        BookNoteListFragment notes = (BookNoteListFragment) page();
        awaitTimed(() -> notes.mNotes.size() == 2);
        assertEquals("Cloudy", notes.mTitle.getText().toString());
        // The note at 0:1 (summary Clouds) is expected first.
        assertEquals("Clouds", notes.mNotes.get(0).summary);

        delete(notes.mList, 0);
        // Accepts the prompt raised by the delete button; afterwards the local list, the server
        // notebook and the activity result all show one note gone.
        host.tap(true);
        await(() -> notes.mNotes.size() == 1);
        assertEquals(host.app.getString(R.string.delete_bookNote_SUCC), ShadowToast.getTextOfLatestToast());
        assertEquals(1, notebook("77").getJSONObject("notes").length());
        // The host activity's result carries code 5 with DelCount 1 and ActionDel true.
        assertEquals(5, shadowOf(notes.getActivity()).getResultCode());
        Intent result = shadowOf(notes.getActivity()).getResultIntent();
        assertEquals(1, result.getIntExtra("DelCount", 0));
        assertTrue(result.getBooleanExtra("ActionDel", false));

        // With the server stopped, a second delete fails: a network error toast appears and the
        // one note stays in the list.
        Backend.stop();
        delete(notes.mList, 0);
        host.tap(true);
        await(() -> host.app.getString(R.string.tip_net_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, notes.mNotes.size());
    }

    @Test
    public void cloudBooksNotebooksAndAlbumsAreDeletedAndAnUnknownSessionIsRefused() throws Exception {
        // Cloud book 501 has type 1 and 601 has type 26; deleting both rows sends one delalbum
        // request.
        write("cloud_books.json", "{'alice':[{'bookId':'501','bookName':'Rain','type':1,'updateTime':2},"
                + "{'bookId':'601','bookName':'Songs','type':26,'updateTime':1}]}");
        // A notebook holding only a bookmark still appears in the list and can be deleted.
        write("cloud_notes.json", "{'alice':[{'bookid':'77','bookname':'Cloudy','marks':[{'uniquecheck':'77#0:1','markpostion':'0:1','marktime':3}]}]}");
        signIn(true);
        CloudFragment cloud = openCloud();
        await(() -> cloud.mNoteBooks.size() == 1);
        delete(cloud.mList, 0);
        await(() -> cloud.mNoteBooks.isEmpty());
        assertFalse(server.cloudNotes.get("alice").containsKey("77"));

        cloud.showBooks();
        await(() -> cloud.mBooks.size() == 2);
        assertEquals("Rain", cloud.mBooks.get(0).bookName);
        delete(cloud.mList, 0);
        await(() -> cloud.mBooks.size() == 1);
        delete(cloud.mList, 0);
        await(() -> cloud.mBooks.isEmpty());
        assertTrue(server.cloudDeleted.get("alice").contains("501"));
        assertTrue(server.cloudDeleted.get("alice").contains("601"));
        assertEquals(1, server.hits("/zycloud/api/delalbum"));

        AtomicInteger results = new AtomicInteger();
        // Each task gets an empty id string and adds 1 on code 0 or 100 otherwise, so a total of 3
        // means all three report success; delbooks and delnotebook stay at one request each from
        // the deletes above, so the book and note tasks send nothing.
        new BookDeleteTask("", "t").delete((code, ids, tag) -> results.addAndGet(code == 0 ? 1 : 100));
        new NoteDeleteTask("", "n").delete((code, ids, name) -> results.addAndGet(code == 0 ? 1 : 100));
        new AlbumDeleteTask("", "a", "26").execute((code, ids, name) -> results.addAndGet(code == 0 ? 1 : 100));
        assertEquals(3, results.get());
        assertEquals(1, server.hits("/zycloud/api/delbooks"));
        assertEquals(1, server.hits("/zycloud/api/delnotebook"));

        // With the session table cleared, listing books fails with the network error toast, and
        // deleting a locally added row for 502 never reaches the server's deleted set.
        server.sessions.clear();
        cloud.showBooks();
        await(() -> host.app.getString(R.string.tip_net_error).equals(ShadowToast.getTextOfLatestToast()));
        cloud.mBooks.add(BookInfoOf("502"));
        delete(cloud.mList, 0);
        host.run(500);
        assertFalse(server.cloudDeleted.get("alice").contains("502"));
    }

    @Test
    public void aLaterPageOfTheCloudShelfIsReportedAsThatPage() throws Exception {
        write("cloud_books.json", "{'alice':[{'bookId':'501','bookName':'Rain','type':1}]}");
        signIn(true);
        AtomicInteger page = new AtomicInteger();
        // Page 2 is requested although the shelf holds one book; the callback stores the page
        // index, or -1 on error, and the wait lasts while it is still 0.
        NoteCloudManager.getInstance().fetchBookListPage(new BookListCallback() {
            @Override
            public void onLoaded(int pageIndex, ArrayList<model.BookInfo> books, int totalPages, int totalBooks) {
                page.set(pageIndex);
            }

            @Override
            public void onError(String msg) {
                page.set(-1);
            }
        }, 2);
        await(() -> page.get() != 0);
        assertEquals(2, page.get());
    }

    private static model.BookInfo BookInfoOf(String id) {
        // A minimal row whose name is its id, enough for the adapter to draw it and for delete to
        // read its id.
        model.BookInfo info = new model.BookInfo();
        info.bookId = id;
        info.bookName = id;
        return info;
    }

    @Test
    public void restoringTheCloudShelfAsksFirstCancelChangesNothingMergeKeepsTheShelf() throws Exception {
        // A local book is shelved first so the merge restore can be checked to keep it.
        BookItem mine = shelveBook();
        write("cloud_books.json", "{'alice':[{'bookId':'501','bookName':'Rain','type':1}]}");
        signIn(true);
        CloudFragment cloud = openCloud();
        cloud.restoreShelf();
        await(() -> cloud.mRestoreDialog != null && cloud.mRestoreDialog.dialog != null && cloud.mRestoreDialog.dialog.isShowing());
        View window = cloud.mRestoreDialog.dialog.getWindow().getDecorView();
        // The restore dialog shows its merge option (cloud_union); cancel must start no download.
        assertEquals(View.VISIBLE, window.findViewById(R.id.cloud_union).getVisibility());
        window.findViewById(R.id.cloud_cancel).performClick();
        host.run(300);
        assertEquals(0, server.hits("/zybk/api/book/download"));

        cloud.restoreShelf();
        await(() -> cloud.mRestoreDialog.dialog != null && cloud.mRestoreDialog.dialog.isShowing());
        // Restoring downloads the single cloud book once, and the local book is still in the
        // database.
        cloud.mRestoreDialog.dialog.getWindow().getDecorView().findViewById(R.id.cloud_restore).performClick();
        await(() -> server.hits("/zybk/api/book/download") == 1);
        assertNotNull(DBAdapter.getInstance().queryBook(mine.mID));
    }
}
