/*
 * Robolectric tests of the reader's chapter panel and of online chapter caching, run against
 * generated EPUB files, DBAdapter rows and, where a test starts it, the local Backend server,
 * which is stopped once after the class. Books are built by book() or serialized() and opened
 * either directly with a FilePath intent or from the shelf after Backend.startHome. Helpers then
 * press the reader's button bar, the panel's list pages and bottom buttons, and the menu dialogs.
 * Background work is awaited with Backend.await and checked through files on disk, server hit
 * counts, toasts, started activities and handler messages that are captured by wrapping the reader
 * activity's handler.
 */
package com.vellelor.cata.akmh;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.vellelor.cata.akmh.online.Backend;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.download5.ReadRecordManager;
import app.feedback.IdeaStore;
import download.ChapterLoadQueue;
import download.chapter.ChapterDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's chapter panel (its Chapters button): chapters, bookmarks, notes and their export,
 * the remark editor, and the online books' chapter downloads that the panel and the reader start.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterPanelTest {
    /**
     * Starts activities, runs the app's clock, presses back and answers dialogs for the tests.
     */
    private final AppHost host = new AppHost();

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        // Closes each entry as soon as its text is written, so the entries do not depend on the
        // next putNextEntry call.
        zip.closeEntry();
    }

    /** An EPUB (or an online EBK3 book, read the same way) of the chapters, on a shelf row of the type. */
    private BookItem book(String name, int type, int bookId, String... chapters) throws Exception {
        // The book file goes into the app's book directory under the given file name, whose parent
        // directories are created first.
        String path = PATH.getBookDir() + name;
        new File(path).getParentFile().mkdirs();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            // Chapter i is written as ci.xhtml, and the manifest and spine list the chapters in
            // the same order, so spine index i holds chapters[i].
            for (int i = 0; i < chapters.length; i++) {
                manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                put(zip, "c" + i + ".xhtml", "<html><body><p>" + chapters[i] + "</p></body></html>");
            }
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
            put(zip, "content.opf", "<package><metadata><dc:title>" + name + "</dc:title>"
                    + (bookId > 0 ? "<dc:identifier>" + bookId + "</dc:identifier>" : "") + "</metadata><manifest>"
                    + manifest + "</manifest><spine>" + spine + "</spine></package>");
        }
        BookItem row = new BookItem(path);
        row.mType = type;
        row.mBookID = bookId;
        DBAdapter.getInstance().insertBook(row);
        // Re-reads the row by path so that the returned item carries the database id (mID), which
        // marks and notes are keyed on.
        return DBAdapter.getInstance().queryBook(path);
    }

    /** Opens the shelf's (only) book from the home screen (started from the launcher), as a user does. */
    private BookBrowserFragment openFromTheShelf(ActivityBookShelf home) throws Exception {
        ((BookShelfFragment) home.getCurrentFragment()).shelfGrid.performItemClick(null, 0, 0);
        Backend.await(() -> {
            // Each poll advances the app by 50 before checking whether the reader activity has
            // come up.
            host.run(50);
            return host.current() instanceof Activity_BookBrowser_TXT;
        });
        return ((Activity_BookBrowser_TXT) host.current()).mFragment;
    }

    private BookBrowserFragment open(String path) {
        // Opens the reader straight from a FilePath extra, skipping the shelf and the server.
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) host.start(
                new Intent(host.app, Activity_BookBrowser_TXT.class).putExtra("FilePath", path));
        return reader.mFragment;
    }

    /** Taps the reader's button with this label. */
    private static void tap(BookBrowserFragment reader, int label) {
        // The button bar sits at the fragment root's second child, inside its first child. Buttons
        // are matched by their label text, so an unknown label ends in an AssertionError.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) reader.getView()).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (reader.getString(label).equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + reader.getString(label));
    }

    private static ListView list(WindowUIChapList window, int page) {
        // Page 0 of the panel holds the chapter list and page 1 the bookmarks, as the tests use
        // them.
        return (ListView) window.mPagers.get(page).findViewById(R.id.list_id);
    }

    /** Taps the row of the menu dialog on top. */
    private static void menu(int row) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Clicks a row of the first ListView found in the newest dialog, then runs the work that
        // the click posted.
        list.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static BookMark mark(long bookId, String position, String summary) {
        BookMark mark = new BookMark();
        mark.mBookID = bookId;
        // Positions are written as text; in these tests "1:0" leads to the second chapter's text
        // ("Second part.").
        mark.mPositon = position;
        mark.mSummary = summary;
        DBAdapter.getInstance().insertBookMark(mark);
        return mark;
    }

    /** On the default 320 dp screen an online book's eight buttons each show whole, the bar scrolled to it. */
    @Test
    public void eachReaderButtonShowsWholeOnTheScrolledBarAndChaptersOpensThePanel() throws Exception {
        Backend.start();
        book("wide.epub", 0, 7, "First part.", "Second part.");
        BookBrowserFragment reader = openFromTheShelf(Backend.startHome(host));
        ArrayList<View> chapters = new ArrayList<>();
        reader.getView().findViewsWithText(chapters, reader.getString(R.string.read_chapters), View.FIND_VIEWS_WITH_TEXT);
        ViewGroup buttons = (ViewGroup) chapters.get(0).getParent();
        // An online book (id 7) opened from the shelf shows eight buttons in the bar that holds
        // Chapters.
        assertEquals(8, buttons.getChildCount());
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            // Asks the scrolling bar to bring the whole button on screen before its visible
            // rectangle is measured.
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            Rect shown = new Rect();
            assertTrue(button.getText() + " shows", button.getGlobalVisibleRect(shown));
            // A visible width equal to the button's width means the button is not clipped at
            // either edge.
            assertEquals(button.getText() + " whole", button.getWidth(), shown.width());
            assertEquals(button.getText() + " on one line", 1, button.getLineCount());
        }
        tap(reader, R.string.read_chapters);
        // Tapping Chapters shows the window that the reader's control knows by this id; the next
        // test checks the same id after the tap and again after a chapter is chosen.
        assertTrue(((Activity_BookBrowser_TXT) reader.getActivity()).mControl.isShowing(900000008));
    }

    @Test
    public void theChaptersButtonListsChaptersATapJumpsAndBookmarksAreDeletedAndCleared() throws Exception {
        BookItem book = book("tale.epub", 0, 0, "First part.", "Second part.", "Third part.");
        mark(book.mID, "1:0", "Second part.");
        mark(book.mID, "2:0", "Third part.");
        BookBrowserFragment reader = open(book.mFile);

        tap(reader, R.string.read_chapters);
        WindowUIChapList window = reader.mChapterPanel.getChapterListWindow();
        assertTrue(((Activity_BookBrowser_TXT) reader.getActivity()).mControl.isShowing(900000008));
        ListView chapters = list(window, 0);
        assertEquals(3, chapters.getAdapter().getCount());
        // Reading starts at the first chapter, so only row 0 is marked selected.
        assertTrue(chapters.getAdapter().getView(0, null, chapters).isSelected());
        assertFalse(chapters.getAdapter().getView(1, null, chapters).isSelected());
        // Choosing a chapter closes the panel and shows that chapter: row 2 is "Third part.".
        chapters.performItemClick(null, 2, 2);
        assertFalse(((Activity_BookBrowser_TXT) reader.getActivity()).mControl.isShowing(900000008));
        assertEquals("Third part.", reader.mPageView.getText().toString());

        // No notes: the export says so.
        tap(reader, R.string.read_chapters);
        // The bottom bar's second button exports notes. With none stored, it only shows the
        // export_note_null toast.
        window.mBottom.getChildAt(1).performClick();
        assertEquals(host.app.getString(R.string.export_note_null), ShadowToast.getTextOfLatestToast());

        ListView marks = list(window, 1);
        assertEquals(2, marks.getAdapter().getCount());
        // Long-pressing a bookmark opens a menu whose row 0 deletes that one mark, from both the
        // database and the list.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        menu(0);
        assertEquals(1, DBAdapter.getInstance().queryBookMarksA(book.mID).size());
        assertEquals(1, marks.getAdapter().getCount());

        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        // Menu row 1 clears every bookmark of the book once host.tap(true) confirms the dialog.
        menu(1);
        host.tap(true);
        assertTrue(DBAdapter.getInstance().queryBookMarksA(book.mID).isEmpty());
        assertEquals(0, marks.getAdapter().getCount());

        // A bookmark tapped opens its page.
        mark(book.mID, "1:0", "Second part.");
        // Dropping the panel makes the next Chapters tap build a new one, whose bookmark page
        // reads the mark just inserted.
        reader.mChapterPanel = null;
        tap(reader, R.string.read_chapters);
        marks = list(reader.mChapterPanel.getChapterListWindow(), 1);
        marks.performItemClick(null, 0, 0);
        assertEquals("Second part.", reader.mPageView.getText().toString());
    }

    private static BookHighLight note(long bookId, String summary, String remark, int noteType) {
        BookHighLight h = new BookHighLight();
        h.bookId = bookId;
        h.positionS = "0:0";
        h.summary = summary;
        h.remark = remark;
        // Sets a fixed value for the note's style field.
        h.style = 1_600_000_000_000L;
        h.mIdea = new ParagraphIdeaBean();
        h.mIdea.chapterId = 1;
        // In these tests noteType 2 is the private choice and 1 the public one, as the
        // idea-sending test's asserts show.
        h.mIdea.noteType = noteType;
        DBAdapter.getInstance().insertHighLight(h);
        return h;
    }

    @Test
    public void theNotesExportToATextFile() throws Exception {
        BookItem book = book("notes.epub", 0, 0, "A line to keep.");
        note(book.mID, "A line to keep.", "Worth it", 2);
        BookBrowserFragment reader = open(book.mFile);
        tap(reader, R.string.read_chapters);
        reader.mChapterPanel.getChapterListWindow().mBottom.getChildAt(1).performClick();
        // Menu row 0 writes the text export; for notes.epub the file is notes-, followed by the
        // read_bz string and .txt, in the note book directory.
        menu(0);
        File file = new File(PATH.getNoteBook() + "notes-" + host.app.getString(R.string.read_bz) + ".txt");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text.contains("A line to keep.") && text.contains("Worth it"));
    }

    /** A held note row opens the panel's note menu; its rename edits the remark in the idea dialog. */
    @Test
    public void aRemarkEditedInTheIdeaDialogKeepsItsPrivateChoice() throws Exception {
        BookItem book = book("ideas.epub", 0, 0, "Something said.");
        BookHighLight h = note(book.mID, "Something said.", "Old words", 2);
        BookBrowserFragment reader = open(book.mFile);
        tap(reader, R.string.read_notes);
        View row = reader.mNoteList.getChildAt(0);
        // A long press on a note row opens the note menu; its row 0 opens the idea dialog filled
        // with the stored remark.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu(0);
        Dialog idea = ShadowDialog.getLatestDialog();
        ZyEditText edit = (ZyEditText) idea.findViewById(R.id.share_edit_note);
        assertEquals("Old words", edit.getTextFormated());
        edit.setText("New words");
        ((ZyEditorView) idea.findViewById(R.id.zyeditor_view)).mSend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BookHighLight saved = DBAdapter.getInstance().queryHighLightsList(book.mID).get(0);
        assertEquals("New words", saved.remark);
        assertEquals(2, saved.mIdea.noteType);
        assertFalse(idea.isShowing());
    }

    /** A held note row's Delete takes that note, not another, out of the notes the panel exports. */
    @Test
    public void aNoteDeletedFromItsHeldRowIsTheOneLeftOutOfTheExport() throws Exception {
        BookItem book = book("three.epub", 0, 0, "One line.");
        note(book.mID, "First words.", "First", 2);
        note(book.mID, "Second words.", "Second", 2);
        note(book.mID, "Third words.", "Third", 2);
        BookBrowserFragment reader = open(book.mFile);
        tap(reader, R.string.read_notes);
        // Row 0 held the note inserted last, since deleting it is what leaves "Third words." out
        // of the export.
        reader.mNoteList.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu row 1 deletes the held note, leaving two of the three in the database.
        menu(1);
        assertEquals(2, DBAdapter.getInstance().queryHighLightsList(book.mID).size());
        reader.mChapterPanel.getChapterListWindow().mBottom.getChildAt(1).performClick();
        menu(0);
        File file = new File(PATH.getNoteBook() + "three-" + host.app.getString(R.string.read_bz) + ".txt");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(text.contains("Third words."));
        assertTrue(text.contains("First words.") && text.contains("Second words."));
    }

    /** A held note row's Clear takes the book's ideas out of those to send, and leaves another book's. */
    @Test
    public void clearingABooksNotesKeepsAnotherBooksIdeasToSend() throws Exception {
        BookItem other = book("other.epub", 0, 0, "Elsewhere.");
        BookItem book = book("cleared.epub", 0, 0, "Said here.");
        BookHighLight mine = note(book.mID, "Said here.", "Mine", 1);
        BookHighLight theirs = note(other.mID, "Elsewhere.", "Theirs", 1);
        mine.unique = "mine";
        theirs.unique = "theirs";
        IdeaStore store = new IdeaStore();
        // Both ideas are queued for sending with the flag false, so toSend starts as "mine" and
        // "theirs".
        store.uploadIdea(mine, false);
        store.uploadIdea(theirs, false);
        BookBrowserFragment reader = open(book.mFile);
        tap(reader, R.string.read_notes);
        reader.mNoteList.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store is swapped in after the menu opens and before row 2 is chosen, so the clear
        // acts on it.
        reader.mChapterPanel.setNoteManager(store);
        menu(2);
        host.tap(true);
        assertTrue(DBAdapter.getInstance().queryHighLightsList(book.mID).isEmpty());
        // Clearing removes this book's highlights from the database and only its own idea from the
        // queue.
        assertEquals(java.util.Collections.singletonList("theirs"), store.toSend);
    }

    /** Edits the book's one note in the idea dialog (a held note row, then Edit note), makes it public and sends it. */
    private Dialog sendPublicIdea(BookBrowserFragment reader) {
        tap(reader, R.string.read_notes);
        reader.mNoteList.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu(0);
        Dialog idea = ShadowDialog.getLatestDialog();
        // Tapping the permission row switches the idea to public before it is sent.
        idea.findViewById(R.id.ll_for_permission).performClick();
        ((ZyEditorView) idea.findViewById(R.id.zyeditor_view)).mSend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return idea;
    }

    /** The login page that a public idea opened: the user signs in on its form. */
    private void signIn(String name, String password) throws Exception {
        // Gives the login page time to open after the public send.
        host.run(200);
        LoginActivity login = (LoginActivity) host.current();
        login.loginFragment.mName.setText(name);
        login.loginFragment.mPassword.setText(password);
        login.loginFragment.mSubmit.performClick();
        // Waits for the login page to finish, then clears the destroyed activities from the host's
        // stack.
        Backend.await(login::isFinishing);
        host.destroyFinished();
    }

    /**
     * An online book's idea made public asks its writer to sign in: one without a phone on the
     * account is asked to bind one (agreeing keeps the idea private); one with a phone keeps it public.
     */
    @Test
    public void aPublicIdeaAsksAUserWithoutAPhoneToBindOneAndStaysPublicForOneWithAPhone() throws Exception {
        Backend.start();
        // One user has a phone on the account and the other has none; the note starts with
        // noteType 2.
        Backend.write("users.json", "{'ann':{'password':'pa','phone':'13800000000'},'bo':{'password':'pb'}}");
        BookItem book = book("open.epub", 0, 9, "Something said.");
        note(book.mID, "Something said.", "Said aloud", 2);
        BookBrowserFragment reader = openFromTheShelf(Backend.startHome(host));
        Dialog idea = sendPublicIdea(reader);
        signIn("bo", "pb");
        // The user without a phone is told by toast and by a dialog text that a phone must be
        // bound; agreeing closes the idea and leaves noteType at 2.
        assertEquals(host.app.getString(R.string.dialog_idea_content_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().contains(host.app.getString(R.string.dialog_idea_content_phone_net)));
        host.tap(true);
        assertFalse(idea.isShowing());
        assertEquals(2, DBAdapter.getInstance().queryHighLightsList(book.mID).get(0).mIdea.noteType);

        // After logging out, the same public send asks for a sign-in again; the user with a phone
        // keeps the idea public (noteType 1).
        Account.getInstance().logout();
        idea = sendPublicIdea(reader);
        signIn("ann", "pa");
        assertFalse(idea.isShowing());
        assertEquals(1, DBAdapter.getInstance().queryHighLightsList(book.mID).get(0).mIdea.noteType);
    }

    @Test
    public void anOnlineEbk3BookQueuesItsMissingUncachedChaptersWhenAChapterOpens() throws Exception {
        BookItem book = book("online.ebk3", 10, 88, "Only the first chapter is here.");
        // Chapter files are indexed from 0 here, so index 2 is already on disk. Opening index 0
        // therefore queues indices 1 and 3, which are missing, and skips 2.
        new File(PATH.getChapPathName(88, 2)).createNewFile();
        BookBrowserFragment reader = open(book.mFile);
        assertEquals(10, reader.bookHolder.mBook.mType);
        assertEquals(java.util.Arrays.asList(1, 3), ChapterLoadQueue.getInstance().chapters);
    }

    /**
     * The queued chapters are ordered: a bought chapter of a book sold whole brings the bundle and
     * records the book, which a restart keeps; the recorded book's unbought chapter then downloads
     * by auto order, with no fee page.
     */
    @Test
    public void anOnlineEbk3BooksBundleOrderRecordsItAndItsUnboughtChapterThenDownloadsWithoutTheFeeCheck() throws Exception {
        Backend.start();
        // Book 77 has five chapters with one free, is sold as a bundle, and reader1 has bought
        // chapter 2.
        Backend.write("epub_books.json", "{'77':{'chapters':5,'free':1,'bundle':'b77.bind'}}");
        Backend.write("purchases.json", "{'reader1':{'77':[2]}}");
        Backend.writeBytes("files/b77.bind", "bundle 77".getBytes("UTF-8"));
        Account.getInstance().userName = "reader1";
        BookItem book = book("ordered.ebk3", 10, 77, "The first chapter.");
        // Indices 2 and 3 are on disk, so only index 1 is queued, and as a bought chapter it
        // brings the bundle.
        new File(PATH.getChapPathName(77, 2)).createNewFile();
        new File(PATH.getChapPathName(77, 3)).createNewFile();
        open(book.mFile);
        // Only chapter 2 (index 1) is queued; it is bought.
        String bundle = PATH.getDownloadDir() + "77.bind";
        Backend.await(() -> new File(bundle).exists());
        assertEquals("bundle 77", new String(Files.readAllBytes(new File(bundle).toPath()), "UTF-8"));
        // The bundle is saved as 77.bind in the download directory, and no separate chapter file
        // is written for index 1.
        assertFalse(new File(PATH.getChapPathName(77, 1)).exists());
        assertTrue(new ReadRecordManager().contains(77));

        // Deleting index 3 and reopening makes the recorded book fetch chapter 4 by an auto order,
        // which the server logs as reader1/77/4.
        new File(PATH.getChapPathName(77, 3)).delete();
        host.back();
        // Clears the activities already started, so the null check below sees only a fee page
        // opened by the second open.
        shadowOf(host.app).clearNextStartedActivities();
        open(book.mFile);
        Backend.await(() -> new File(PATH.getChapPathName(77, 3)).exists());
        assertEquals("chapter 4 of 77", new String(Files.readAllBytes(new File(PATH.getChapPathName(77, 3)).toPath()), "UTF-8"));
        assertEquals(java.util.Arrays.asList("reader1/77/4"), Backend.server.autoOrders);
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
    }

    /**
     * Filled by the wrapped handlers; Message.obtain copies each message, since the looper
     * recycles the original after dispatch.
     */
    private final List<Message> messages = new ArrayList<>();

    private BookItem serialized(int bookId, int chapters, int onDisk) throws Exception {
        String dir = PATH.getSerializedEpubBookDir(bookId);
        String path = dir + "River.epub";
        // The book file and the chapter list's totalRecord are written directly; chapter files
        // here are numbered from 1 up to onDisk.
        Files.write(new File(path).toPath(), ("serialized epub " + bookId + " River").getBytes("UTF-8"));
        Files.write(new File(PATH.getChapListPathName_New(bookId)).toPath(),
                ("<chapters><totalRecord>" + chapters + "</totalRecord></chapters>").getBytes("UTF-8"));
        for (int i = 1; i <= onDisk; i++) {
            Files.write(new File(PATH.getSerializedEpubChapPathName(bookId, i)).toPath(), ("Part " + i + " on disk.").getBytes("UTF-8"));
        }
        BookItem row = new BookItem(path);
        row.mType = 24;
        row.mBookID = bookId;
        DBAdapter.getInstance().insertBook(row);
        // Returns the inserted item itself rather than re-reading it from the database.
        return row;
    }

    /** A serialized EPUB caches the chapters after the one opened: those on disk are reported (920036) and skipped. */
    @Test
    public void aSerializedEpubSkipsTheChaptersOnDiskAndDownloadsTheNextOneWithItsParts() throws Exception {
        Backend.start();
        Backend.write("epub_books.json", "{'41':{'name':'River','chapters':5,'free':5}}");
        BookItem book = serialized(41, 5, 3);
        BookBrowserFragment reader = open(book.mFile);
        // The chapter's job fetches the chapter and the book's resources side by side; it is done
        // once both are on disk (the resources under their real version).
        Backend.await(() -> new File(PATH.getSerializedEpubChapPathName(41, 4)).exists()
                && new File(PATH.getSerializedEpubResPathName(41, 1)).exists());
        // The reader opens on chapter 1 from disk while its next chapters are cached in the
        // background.
        assertEquals("Part 1 on disk.", reader.mPageView.getText().toString().trim());
        // The chapter came with the book's resources; the cache reached its last chapter (4).
        assertTrue(new File(PATH.getSerializedEpubResPathName(41, 1)).exists());
        // Opening caches up to chapter 4 only; chapter 5 waits until a later chapter is opened.
        assertFalse(new File(PATH.getSerializedEpubChapPathName(41, 5)).exists());

        final Activity_BookBrowser_TXT screen = (Activity_BookBrowser_TXT) reader.getActivity();
        // Wraps the activity's handler so every message is recorded before the activity handles it
        // as usual.
        screen.mHandler = new Handler(Looper.getMainLooper(), msg -> {
            messages.add(Message.obtain(msg));
            return screen.handleMessage(msg);
        });
        tap(reader, R.string.read_chapters);
        // Opening chapter 2 from the panel moves the cache forward: the 920036 messages carry 2, 3
        // and 4, and chapter 5 is fetched.
        list(reader.mChapterPanel.getChapterListWindow(), 0).performItemClick(null, 1, 1);
        Backend.await(() -> new File(PATH.getSerializedEpubChapPathName(41, 5)).exists());
        List<Object> skipped = new ArrayList<>();
        for (Message msg : messages) {
            if (msg.what == 920036) {
                skipped.add(msg.obj);
            }
        }
        assertEquals(java.util.Arrays.asList((Object) 2, 3, 4), skipped);
        // Chapter 2's file keeps its on-disk text, so the skipped chapters were not downloaded
        // again.
        assertEquals("Part 2 on disk.", new String(Files.readAllBytes(new File(PATH.getSerializedEpubChapPathName(41, 2)).toPath()), "UTF-8"));
    }

    /**
     * A serialized EPUB open in the reader caches its next chapters: one that lands goes to the
     * core, so that its panel row shows it downloaded and the page turns into it.
     */
    @Test
    public void aChapterCachedWhileTheBookIsOpenShowsDownloadedAndIsReadByTurningThePage() throws Exception {
        Backend.start();
        Backend.write("epub_books.json", "{'44':{'name':'Bay','chapters':4,'free':4}}");
        serialized(44, 4, 1);
        BookBrowserFragment reader = openFromTheShelf(Backend.startHome(host));
        tap(reader, R.string.read_chapters);
        ListView chapters = list(reader.mChapterPanel.getChapterListWindow(), 0);
        String downloaded = host.app.getString(R.string.notes_chapter, 2);
        // Polls until row 1 shows the notes_chapter label for chapter 2, meaning the cached
        // chapter has reached the panel.
        Backend.await(() -> downloaded.equals(((TextView) chapters.getAdapter().getView(1, null, chapters)).getText().toString()));
        chapters.performItemClick(null, 0, 0);
        // Turning past chapter 1 reads chapter 2 as the server served it.
        tap(reader, R.string.read_next_page);
        assertEquals("chapter 2 of 44", reader.mPageView.getText().toString());
    }

    /**
     * Opening an unbought serialized book caches its next chapters quietly: each is refused (the
     * user is told) and no fee page opens. The panel's download asks for the pack from the first
     * chapter not on the device: unbought, the fee page opens.
     */
    @Test
    public void aQuietCacheOpensNoFeePageAndThePanelsDownloadFetchesABoughtPackOrOpensTheFeePageForAnUnboughtOne() throws Exception {
        Backend.start();
        Backend.write("epub_books.json", "{'42':{'name':'Hill','chapters':4,'free':1}}");
        serialized(42, 4, 1);
        // The hit counts are taken first so that the asserts below count only the requests this
        // test makes.
        final int keys = Backend.server.hits("/zybk/api/epub/key");
        int packs = Backend.server.hits("/zybk/api/epub/pack");
        ActivityBookShelf home = Backend.startHome(host);
        Account.getInstance().userName = "reader1";
        ShadowToast.reset();
        BookBrowserFragment reader = openFromTheShelf(home);
        // With one free chapter, chapters 2 to 4 are each refused: three toasts and three key
        // requests, with no fee page and the reader still in front.
        Backend.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(host.app.getString(R.string.read_chap_load_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(keys + 3, Backend.server.hits("/zybk/api/epub/key"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertSame(reader.getActivity(), host.current());

        tap(reader, R.string.read_chapters);
        WindowUIChapList window = reader.mChapterPanel.getChapterListWindow();
        // The bottom bar's first button is Download, which asks from chapter 2, the first one not
        // on the device.
        window.mBottom.getChildAt(0).performClick();
        // The fee page opens on the main thread once the refusal is read, after the server counted the request.
        Backend.await(() -> Backend.server.hits("/zybk/api/epub/key") == keys + 4
                && shadowOf(host.app).peekNextStartedActivity() != null);
        Intent fee = shadowOf(host.app).getNextStartedActivity();
        // The refused pack request opens the fee page at bid 42 from chapter 2, without any pack
        // request reaching the server.
        assertTrue(fee.getStringExtra("url").contains("ca=Pack.Fee&bid=42&startChapID=2"));
        assertEquals(packs, Backend.server.hits("/zybk/api/epub/pack"));

        // Once the purchases list marks chapters 2 to 4 as bought, the same button downloads them
        // and the panel's progress view hides when it is done.
        Backend.write("purchases.json", "{'reader1':{'42':[2,3,4]}}");
        window.mBottom.getChildAt(0).performClick();
        Backend.await(() -> new File(PATH.getSerializedEpubChapPathName(42, 4)).exists());
        Backend.await(() -> window.mProgress.getVisibility() == View.GONE);
        assertTrue(new File(PATH.getSerializedEpubChapPathName(42, 2)).exists() && new File(PATH.getSerializedEpubChapPathName(42, 3)).exists());
    }

    /** With the network off, opening a serialized book asks the server for none of the chapters it caches; each is told lost. */
    @Test
    public void withTheNetworkOffASerializedBookCachesByNoRequest() throws Exception {
        Backend.start();
        Backend.write("epub_books.json", "{'45':{'name':'Dune','chapters':4,'free':4}}");
        serialized(45, 4, 1);
        int keys = Backend.server.hits("/zybk/api/epub/key");
        ActivityBookShelf home = Backend.startHome(host);
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowToast.reset();
        openFromTheShelf(home);
        Backend.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(host.app.getString(R.string.read_chap_load_fail), ShadowToast.getTextOfLatestToast());
        // The three chapters are still reported as failed, but no key request reaches the server.
        assertEquals(keys, Backend.server.hits("/zybk/api/epub/key"));
    }

    /**
     * An online EBK3 book's panel Download orders the chapters from the first one not on the device,
     * in the background: a bought one lands in its chapter file, an unbought one is marked charged
     * (117) and not fetched.
     */
    @Test
    public void thePanelsDownloadOfAnOnlineEbk3BookFetchesItsBoughtChaptersAndMarksAnUnboughtOneCharged() throws Exception {
        Backend.start();
        Backend.write("epub_books.json", "{'79':{'chapters':6,'free':1}}");
        Backend.write("purchases.json", "{'reader1':{'79':[5]}}");
        Account.getInstance().userName = "reader1";
        BookItem book = book("whole.ebk3", 10, 79, "The first chapter.");
        // Book 79 lists six chapters, and indices 1 to 3 are on disk, so Download starts at index
        // 4 (chapter 5).
        Files.write(new File(PATH.getChapListPathName_New(79)).toPath(), "<chapters><totalRecord>6</totalRecord></chapters>".getBytes("UTF-8"));
        for (int i = 1; i <= 3; i++) {
            new File(PATH.getChapPathName(79, i)).createNewFile();
        }
        BookBrowserFragment reader = open(book.mFile);
        final Activity_BookBrowser_TXT screen = (Activity_BookBrowser_TXT) reader.getActivity();
        screen.mHandler = new Handler(Looper.getMainLooper(), msg -> {
            messages.add(Message.obtain(msg));
            return screen.handleMessage(msg);
        });
        tap(reader, R.string.read_chapters);
        reader.mChapterPanel.getChapterListWindow().mBottom.getChildAt(0).performClick();
        // Chapters 5 (bought) and 6 are ordered; the download ends when neither waits, and the
        // charge message (sent after chapter 6 is dropped) has reached the reader.
        Backend.await(() -> !ChapterDownloader.getInstance().isDownloading(book.mFile)
                && messages.stream().anyMatch(msg -> msg.what == 117));
        assertEquals("chapter 5 of 79", new String(Files.readAllBytes(new File(PATH.getChapPathName(79, 4)).toPath()), "UTF-8"));
        // Chapter 5, which was bought, lands at index 4, while chapter 6 is never written and is
        // marked by a single 117 message.
        assertFalse(new File(PATH.getChapPathName(79, 5)).exists());
        assertEquals(1, messages.stream().filter(msg -> msg.what == 117).count());
    }
}
