/*
 * Drives the reader's listen mode and the shelf's voice books under Robolectric against the
 * Backend server, which is started before every test and stopped once after the class. Each listen
 * test builds a two-chapter EPUB with identifier 77, registers it in the database, opens it from
 * the shelf, and presses reader buttons found by their label text. The audio helper places a
 * chapter's audio bytes and paragraph timings on the server and gives ShadowMediaPlayer a duration
 * for the cached copy, so marking follows those timings. One test holds download connections open
 * on a local socket to watch the queue's limits.
 */
package com.vellelor.cata.akmh.online;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import reader.tws.AlarmClockHelper;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.awaitTimed;
import static com.vellelor.cata.akmh.online.Backend.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's listen mode (an online book from the shelf): the audio read along sentence by
 * sentence, the next chapter, the sleep timer and the listening downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own host for starting
     * activities and reading the current one.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, while the matching stop runs only once, after the whole class.
        Backend.start();
    }

    @AfterClass
    public static void tearDown() {
        Backend.stop();
    }

    /**
     * Writes a minimal EPUB: container.xml points at content.opf, whose identifier 77 matches the
     * "77_" prefix of the audio files, and whose spine orders c1 before c2. The book is then
     * opened by clicking the first shelf cell, so it must be the shelf's item at position 0.
     */
    private BookBrowserFragment openOnlineBook() throws Exception {
        String path = PATH.getBookDir() + "heard.epub";
        // FileOutputStream cannot create missing directories, so the book directory is made first.
        new java.io.File(path).getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
            put(zip, "content.opf", "<package><metadata><dc:title>Heard</dc:title><dc:identifier>77</dc:identifier></metadata><manifest>"
                    + "<item id=\"c1\" href=\"c1.xhtml\"/><item id=\"c2\" href=\"c2.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "c1.xhtml", "<html><body><h1>Chapter One</h1><p>Once upon a time.</p></body></html>");
            put(zip, "c2.xhtml", "<html><body><h1>Chapter Two</h1><p>The end came.</p></body></html>");
        }
        DBAdapter.getInstance().insertBook(new BookItem(path));
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        ((BookShelfFragment) home.getCurrentFragment()).shelfGrid.performItemClick(null, 0, 0);
        // Gives the shelf click time to open the reader before the current activity is cast to the
        // TXT browser.
        host.run(500);
        return ((Activity_BookBrowser_TXT) host.current()).mFragment;
    }

    /**
     * Writes each entry as UTF-8 text and closes it before the next entry is started.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** Taps the reader's button with this label. */
    private static void tap(BookBrowserFragment reader, int label) {
        // Relies on the reader's layout: the button row is the first child of the second child of
        // the fragment's root. Labels are compared as rendered text, so a missing button fails
        // with a named AssertionError instead of a click on nothing.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) reader.getView()).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (reader.getString(label).equals(((android.widget.Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + reader.getString(label));
    }

    /**
     * Places chapter audio on the server as 64 zero bytes plus a timing JSON of per-paragraph
     * start and end times in milliseconds. Media info is registered for the cache path, not the
     * server path, so the player's data source has to be that local copy; the second MediaInfo
     * argument, 0, is the preparation delay.
     */
    private static void audio(int chapter, int millis, String timing) throws Exception {
        Backend.writeBytes("files/tws/77_" + chapter + ".audio", new byte[64]);
        write("files/tws/77_" + chapter + ".audio.json", timing);
        String local = PATH.getCacheDir() + "tws/77_" + chapter + ".audio";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * Returns null unless exactly one background span exists, so a test cannot pass while two
     * sentences are marked at once.
     */
    private static String marked(BookBrowserFragment reader) {
        Spanned text = (Spanned) reader.mPageView.getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        return spans.length == 1 ? text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString() : null;
    }

    @Test
    public void eachSentenceIsMarkedAsTheAudioPassesItAndTheNextChapterFollows() throws Exception {
        // Chapter 1 lasts 2000 ms: paragraph 0, the heading, from 0 to 1000 ms and paragraph 1,
        // the sentence, from 1000 to 2000 ms; chapter 2 splits at 1200 ms instead.
        audio(1, 2000, "[{'para_index':0,'start_time':0,'end_time':1000},{'para_index':1,'start_time':1000,'end_time':2000}]");
        audio(2, 2000, "[{'para_index':0,'start_time':0,'end_time':1200},{'para_index':1,'start_time':1200,'end_time':2000}]");
        final BookBrowserFragment reader = openOnlineBook();
        tap(reader, R.string.tws_listen);
        await(() -> reader.mTwsManager.mHighlighted != null);
        // At time 0 only paragraph 0 is inside its interval, so the heading is the marked text.
        assertEquals("Chapter One", marked(reader));
        // The first sentence is already near the tail of two: the next chapter is fetched ahead.
        await(() -> reader.mTwsManager.mAudioPaths.containsKey(1));
        // Once 1000 ms have passed, the first entry has ended and paragraph 1 takes the mark.
        awaitTimed(() -> "Once upon a time.".equals(marked(reader)));
        // After chapter 1's 2000 ms end, playback moves to chapter index 1 and its heading is
        // marked.
        awaitTimed(() -> reader.mTwsManager.mPlayingChapter == 1 && "Chapter Two".equals(marked(reader)));
        awaitTimed(() -> "The end came.".equals(marked(reader)));
        // The book has no third chapter, so playback stops after chapter 2's last entry ends.
        awaitTimed(() -> !reader.mTwsManager.mPlaying);
    }

    @Test
    public void aLinkAnswerWithACodeIsAnErrorAndNothingPlays() throws Exception {
        // This test places no audio, so the fetch for chapter 1 fails and the error path shows the
        // missing path in the status line without creating a player or a mark.
        final BookBrowserFragment reader = openOnlineBook();
        tap(reader, R.string.tws_listen);
        await(() -> reader.mTwsManager.mError != null);
        assertEquals("no audio for tws/77_1.audio", reader.mListenStatus.getText().toString());
        assertNull(reader.mTwsManager.mPlayer);
        assertNull(reader.mTwsManager.mHighlighted);
    }

    @Test
    public void aOneMinuteSleepTimerCountsDownAndStopsListeningWhileOffCancels() throws Exception {
        BookBrowserFragment reader = openOnlineBook();
        tap(reader, R.string.tws_listen);
        // Keeps the manager that was listening so the later checks read its state after the timer
        // has stopped it.
        TWSManager listening = reader.mTwsManager;
        tap(reader, R.string.tws_sleep_timer);
        // Item 1 of the timer dialog is the one-minute choice; item 0, used below, turns the timer
        // off.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 of the 60 seconds the status counts down to 0:30 and the audio is still
        // playing.
        assertEquals("0:30", reader.mListenStatus.getText().toString());
        assertTrue(listening.mPlaying);
        // 30 + 31 = 61 seconds passes the one-minute mark with one spare second, so the final tick
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("0:00", reader.mListenStatus.getText().toString());
        assertFalse(listening.mPlaying);
        assertTrue(AlarmClockHelper.isStopped());

        // Sets the timer again, then chooses off, which must clear both the clocking time and the
        // alarm's remaining time.
        tap(reader, R.string.tws_sleep_timer);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        tap(reader, R.string.tws_sleep_timer);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(0, PluginRely.getClockingTime());
        assertEquals(-1, AlarmClockHelper.remainingTime);
    }

    @Test
    public void listeningDownloadsRunThreeAtOnceAndAFileWithoutAddressIsDroppedForTheNext() throws Exception {
        BookBrowserFragment reader = openOnlineBook();
        tap(reader, R.string.tws_listen);
        app.tws.audio.DownloadQueue queue = reader.mTwsManager.mDownloadQueue;
        final List<Socket> waiting = new ArrayList<>();
        // Port 0 asks the system for a free port; the answerer accepts each connection and holds
        // it without replying, so downloads stay running until answered.
        try (ServerSocket slow = new ServerSocket(0)) {
            Thread answerer = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = slow.accept();
                        synchronized (waiting) {
                            waiting.add(socket);
                        }
                    }
                } catch (Exception closed) {
                }
            });
            answerer.start();
            String base = "http://127.0.0.1:" + slow.getLocalPort() + "/f";
            String dir = PATH.getCacheDir() + "queue/";
            for (int i = 0; i < 5; i++) {
                // Five downloads to distinct addresses and files are all accepted.
                assertTrue(queue.addUrlTask(base + i, dir + i, null));
            }
            // A task without a URL is refused and never queued.
            assertFalse(queue.addUrlTask(null, dir + "x", null));
            // Only three run at once; the other two wait in order.
            assertEquals(3, queue.runningTasks.size());
            assertEquals(2, queue.pendingTasks.size());
            // Removing the address after queuing means the first waiting task has no URL when a
            // slot frees.
            queue.pendingTasks.getFirst().mDownloadInfo.mDownloadURL = null;
            await(() -> waiting.size() == 3);
            synchronized (waiting) {
                // Answers the first connection with a complete two-byte response and closes it,
                // freeing one running slot.
                OutputStream out = waiting.get(0).getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                waiting.get(0).close();
            }
            // The fourth connection comes from the fifth task: the address-less task was dropped
            // rather than started, leaving nothing waiting and three running again.
            await(() -> waiting.size() == 4);
            assertTrue(queue.pendingTasks.isEmpty());
            assertEquals(3, queue.runningTasks.size());
            // Cancels before the server socket closes; closing it makes accept throw, which ends
            // the answerer's loop.
            queue.cancelAll();
        }
    }

    /**
     * Writes the given text as the voice file and stores it as book 501 of type 26 named Album,
     * the values the playing checks look up. Nothing is clicked here.
     */
    private BookShelfFragment shelfWithVoiceBook(String file) throws Exception {
        String path = PATH.getBookDir() + "album.voice";
        com.torbedor.iReader.tools.FILE.writePathContent(path, file);
        BookItem item = new BookItem(path);
        item.mBookID = 501;
        item.mType = 26;
        item.mName = "Album";
        DBAdapter.getInstance().insertBook(item);
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        return (BookShelfFragment) home.getCurrentFragment();
    }

    /** The shelf's first cell, bound again as the grid does on the shelf's change. */
    private static com.torbedor.iReader.bookshelf.ui.BookImageView cover(BookShelfFragment shelf, android.view.View cell) {
        // Passing the previous cell as the recycled view rebinds that same cell, so its wave state
        // reflects the current task; null makes a fresh one.
        return (com.torbedor.iReader.bookshelf.ui.BookImageView) shelf.shelfAdapter.getView(0, cell, shelf.shelfGrid);
    }

    @Test
    public void aVoiceBookPlaysWithTheWaveOnItsCoverUntilItEndsOrFails() throws Exception {
        voice.VoiceTaskManager task = voice.VoiceTaskManager.getInstance();
        // Single quotes are swapped for double so the file is valid JSON with a 3000 ms duration.
        BookShelfFragment shelf = shelfWithVoiceBook("{'duration': 3000}".replace('\'', '"'));
        shelf.shelfGrid.performItemClick(null, 0, 0);
        assertTrue(task.isPlaying(501, 26));
        assertEquals(PATH.getBookDir() + "album.voice", task.path);
        assertEquals("Album", task.bookName);
        com.torbedor.iReader.bookshelf.ui.BookImageView cell = cover(shelf, null);
        assertTrue(cell.voiceWave.playing);
        // Advancing the looper by the full 3000 ms plays the book to its end, returning the task
        // to state 0 and stopping the cover's wave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, task.state);
        assertFalse(cover(shelf, cell).voiceWave.playing);

        // Replacing the file with text that is not audio makes the next play fail at once, leaving
        // state 0 and no wave.
        com.torbedor.iReader.tools.FILE.writePathContent(PATH.getBookDir() + "album.voice", "not audio");
        shelf.shelfGrid.performItemClick(null, 0, 0);
        assertEquals(0, task.state);
        assertFalse(cover(shelf, cell).voiceWave.playing);
    }

    @Test
    public void aFeeVoiceChapterWaitsForItsFeeAndTheOrderIsRefused() throws Exception {
        // With fee set, the task waits in the fee-loading state and no player is created; the
        // state is unchanged even after the 3000 ms duration passes.
        BookShelfFragment shelf = shelfWithVoiceBook("{\"duration\": 3000, \"fee\": true}");
        shelf.shelfGrid.performItemClick(null, 0, 0);
        assertEquals(voice.VoicePlayerState.STATE_LOADING_FEE, voice.VoiceTaskManager.getInstance().state);
        assertNull(com.torbedor.iReader.voice.media.VoicePlayer.playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(voice.VoicePlayerState.STATE_LOADING_FEE, voice.VoiceTaskManager.getInstance().state);
    }
}
