/*
 * Robolectric tests of the shelf's online work against StandInServer: recommended books added and
 * removed, limited-free times fetched once a day and judged by the server's clock, shelf books
 * whose files are missing being fetched and opened, the no-network and server-down paths, and the
 * first-open campaign book. Each test first writes the JSON or file bytes that Backend serves,
 * then opens the shelf or calls a manager, and waits on the database, files, toasts or server hit
 * counts. Before each test the free-limit cache file is deleted, so a later FreeLimitManager does
 * not read an earlier test's times.
 */
package com.vellelor.cata.akmh.online;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.book.BookHolder;
import app.bookshelf.FirstOpenBookHelper;
import app.shelf.BookShelfActions;
import app.shelf.BookShelfManager;
import app.shelf.FreeLimitManager;
import app.shelf.ShelfRecManager;
import server.StandInServer;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static com.vellelor.cata.akmh.online.Backend.writeBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shelf's online jobs against the stand-in server: recommendations, limited-free timers,
 * opening a book that is not on the device, and the first-open campaign book.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfOnlineTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Deleting the cache file keeps earlier times out of the "read back from its file" check
        // and the toasts.
        FILE.delete(FreeLimitManager.CACHE_FILE_PATH);
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    private static boolean onShelf(String path) {
        // A book counts as on the shelf only with both a database row and its file.
        return DBAdapter.getInstance().queryBook(path) != null && FILE.isExist(path);
    }

    @Test
    public void theShelfShowsRecommendationsATapAddsOneAndItCanBeRemoved() throws Exception {
        // Only river.txt is served, and the test taps only River Town, the first entry.
        write("shelf_rec.json", "[{'bookId':11,'bookName':'River Town','author':'Ann','file':'river.txt'},"
                + "{'bookId':12,'bookName':'Hill Farm','author':'Bo','file':'hill.txt'}]");
        writeBytes("files/river.txt", "Chapter 1\nThe river.".getBytes("UTF-8"));
        BookShelfFragment shelf = shelf();
        await(() -> shelf.shelfAdapter.getCount() == 2);

        final BookHolder holder = BookShelfManager.getInstance().getEntry(0).book;
        assertEquals("River Town", holder.bookName);
        assertTrue(holder.shelfRecommend);
        assertEquals("Hill Farm", ((BookImageView) shelf.shelfAdapter.getView(1, null, shelf.shelfGrid)).name);
        // The tap downloads the book and turns the entry into the shelf's own book without leaving
        // the page; its content must match the served text.
        shelf.shelfGrid.performItemClick(null, 0, 0);
        await(() -> !BookShelfManager.getInstance().getEntry(0).book.shelfRecommend);
        assertTrue("now the shelf's own, without leaving the page", onShelf(holder.bookPath));
        assertEquals("Chapter 1\nThe river.", FILE.readPathContent(holder.bookPath));

        // Removing the book deletes both its database row and its file.
        shelf.recManager.removeBook(holder);
        assertNull(DBAdapter.getInstance().queryBook(holder.bookPath));
        assertFalse(FILE.isExist(holder.bookPath));
    }

    @Test
    public void removingABookTheShelfDoesNotKnowDeletesTheHoldersOwnCoverAfterConfirming() throws Exception {
        // A current activity is set so the removal's confirmation dialog has somewhere to show.
        APP.setCurrActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        BookHolder holder = new BookHolder();
        holder.bookPath = PATH.getBookDir() + "gone.txt";
        String cover = PATH.getCoverPathName(holder.bookPath);
        FILE.writePathContent(cover, "cover");

        // The holder's book is in neither the database nor the directory, yet its cover is deleted
        // only after the positive tap.
        new ShelfRecManager().removeBook(holder);
        assertTrue("kept until confirmed", FILE.isExist(cover));
        host.tap(true);
        assertFalse(FILE.isExist(cover));
    }

    @Test
    public void limitedFreeTimesComeFromTheServerOnceADayAndFollowItsClock() throws Exception {
        long phoneNow = System.currentTimeMillis() / 1000;
        // The server's clock runs a day ahead of the phone. Books 101 and 102 end an hour after
        // server time; 103 ends an hour after phone time, which is 23 hours before server time, so
        // 103 counts as expired.
        long serverNow = phoneNow + 86400;
        write("server_time", String.valueOf(serverNow * 1000));
        write("free_limit.json", "{'101':{'is_free':1,'discount_end_time':" + (serverNow + 3600) + ",'is_vip_book':0},"
                + "'102':{'is_free':1,'discount_end_time':" + (serverNow + 3600) + ",'is_vip_book':1},"
                + "'103':{'is_free':1,'discount_end_time':" + (phoneNow + 3600) + ",'is_vip_book':0}}");
        write("users.json", "{'vipreader':{'vip':true}}");
        final FreeLimitManager manager = FreeLimitManager.getInstance();
        for (String bid : new String[]{"101", "102", "103"}) {
            manager.putExpireTime(bid, 1);
        }

        // The request date is stored once the request is done, and the wait relies on that.
        manager.refreshFreeLimit(false);
        await(() -> !SPHelperTemp.getInstance().getString("request_free_limit_date", "").isEmpty());
        assertTrue(manager.isFreeLimited("102"));
        assertFalse("expired by the server's clock", manager.isFreeLimited("103"));
        assertEquals(1, server.hits("/zybk/api/book/freetime"));

        // A second refresh on the same day sends no request; the 200 ms sleep gives any request
        // time to arrive before the count is checked.
        manager.refreshFreeLimit(false);
        Thread.sleep(200);
        assertEquals("once a day", 1, server.hits("/zybk/api/book/freetime"));
        // A new manager reads the limits back from the cache file written by the first refresh.
        assertTrue("read back from its file", new FreeLimitManager().limitMap.containsKey("101"));

        // Clearing the date allows a new request, and 102 is a VIP book, which a VIP user does not
        // get as limited free.
        Account.getInstance().onLogin("vipreader", "s1");
        SPHelperTemp.getInstance().setString("request_free_limit_date", "");
        manager.refreshFreeLimit(true);
        // The request is counted before its answer is applied: wait for the answer.
        await(() -> !SPHelperTemp.getInstance().getString("request_free_limit_date", "").isEmpty() && !manager.isFreeLimited("102"));
        assertEquals(2, server.hits("/zybk/api/book/freetime"));
        assertTrue(manager.isFreeLimited("101"));
        assertFalse("VIP users skip VIP books", manager.isFreeLimited("102"));
    }

    /** The home screen as the start opens it, and its shelf page. */
    private BookShelfFragment shelf() {
        // The home activity is started directly and its current fragment is taken as the shelf
        // page.
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        return (BookShelfFragment) home.getCurrentFragment();
    }

    /** A shelf book whose file is not on the device. */
    private static void addMissingBook(int bookId, String file) {
        // The book exists only as a database row whose file is absent from the book directory.
        BookItem item = new BookItem();
        item.mFile = PATH.getBookDir() + file;
        item.mName = file;
        item.mBookID = bookId;
        item.mType = 1;
        DBAdapter.getInstance().insertBook(item);
    }

    private Intent nextStarted() {
        // Each call consumes the next started activity; null means none was started.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void aTappedShelfBookNotOnTheDeviceIsFetchedAndOpensAndWithoutTheServerSaysSo() throws Exception {
        write("books.json", "{'301':{'bookName':'Far Coast','file':'far.txt','chapters':['One','Two']}}");
        writeBytes("files/far.txt", "far away".getBytes("UTF-8"));
        addMissingBook(301, "far.txt");
        addMissingBook(302, "near.txt");
        BookShelfFragment shelf = shelf();
        // The shelf's order is not fixed here, so the entry index of book 301 is looked up.
        int far = BookShelfManager.getInstance().getEntry(0).book.bookId == 301 ? 0 : 1;

        // Opening the missing book asks for its chapters and one command, fetches the file, and
        // starts the text reader with the file's path.
        shelf.shelfGrid.performItemClick(null, far, far);
        await(() -> FILE.isExist(PATH.getBookDir() + "far.txt") && shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(1, server.hits("/zybk/api/detail/chapter"));
        assertEquals(1, server.hits("/webintf/api/cmd"));
        Intent reader = nextStarted();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(PATH.getBookDir() + "far.txt", reader.getStringExtra("FilePath"));

        int port = server.getPort();
        // With the server stopped, tapping the other book shows the network error toast, writes no
        // file and starts no activity; the server is then started again on its old port.
        server.stop();
        shelf.shelfGrid.performItemClick(null, 1 - far, 1 - far);
        await(() -> APP.getString(R.string.tip_net_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(FILE.isExist(PATH.getBookDir() + "near.txt"));
        assertNull(nextStarted());
        server.start(port);
    }

    @Test
    public void aLimitedFreeShelfBookShowsItsRemainingTimeAndAnEndedOneNone() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        write("books.json", "{'501':{'bookName':'Free Days','file':'free.txt','chapters':['One']},"
                + "'502':{'bookName':'Old Offer','file':'old.txt','chapters':['One']}}");
        // Book 501's offer ends 7200 s from now, and book 502's ended 60 s ago.
        write("free_limit.json", "{'501':{'is_free':1,'discount_end_time':" + (now + 7200) + "},"
                + "'502':{'is_free':1,'discount_end_time':" + (now - 60) + "}}");
        writeBytes("files/free.txt", "free".getBytes("UTF-8"));
        writeBytes("files/old.txt", "old".getBytes("UTF-8"));
        addMissingBook(501, "free.txt");
        addMissingBook(502, "old.txt");
        BookShelfFragment shelf = shelf();
        shelf.shelfGrid.performItemClick(null, 0, 0);
        shelf.shelfGrid.performItemClick(null, 1, 1);
        await(() -> FILE.isExist(PATH.getBookDir() + "free.txt") && FILE.isExist(PATH.getBookDir() + "old.txt"));
        int free = BookShelfManager.getInstance().getEntry(0).book.bookId == 501 ? 0 : 1;
        // Toasts from the downloads are cleared, so the count below covers only the two taps.
        ShadowToast.reset();

        shelf.shelfGrid.performItemClick(null, free, free);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 7200 s minus the few seconds already passed, for example 7195 s, reads as 1 hour 59
        // minutes, so only the start of the text is checked.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("限免剩余时间：1小时59分钟"));
        shelf.shelfGrid.performItemClick(null, 1 - free, 1 - free);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ended offer shows no toast and is dropped from the limit map.
        assertEquals("nothing for the ended offer", 1, ShadowToast.shownToastCount());
        assertFalse(FreeLimitManager.getInstance().limitMap.containsKey("502"));
    }

    @Test
    public void withoutNetworkOpeningSaysSoAndAsksNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening only shows the network error and sends nothing to the
        // server.
        shadowOf(cm).setActiveNetworkInfo(null);

        BookShelfActions.openBookOrDownload(302, 1, "unused", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP.getString(R.string.tip_net_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.hits.isEmpty());
    }

    @Test
    public void theFirstOpenCampaignBookComesOnlyToALoggedInUserAndOnce() throws Exception {
        write("campaign.json", "{'bookId':401}");
        write("books.json", "{'401':{'bookName':'Welcome Gift','file':'welcome.txt','chapters':['One']}}");
        writeBytes("files/welcome.txt", "welcome".getBytes("UTF-8"));
        Handler handler = new Handler(Looper.getMainLooper());

        // Without a login the request sends nothing and the first-open flag stays set.
        assertTrue(FirstOpenBookHelper.isFirstOpen());
        FirstOpenBookHelper.requestFirstOpenBook(handler);
        Thread.sleep(200);
        assertEquals("nobody logged in", 0, server.hits("/zybk/api/extension/toutiao"));
        assertTrue(FirstOpenBookHelper.isFirstOpen());

        Account.getInstance().onLogin("reader1", "s1");
        // After login the campaign's book is fetched onto the shelf, and both the flag and its
        // stored key turn false.
        FirstOpenBookHelper.requestFirstOpenBook(handler);
        await(() -> onShelf(PATH.getBookDir() + "welcome.txt"));
        assertFalse(FirstOpenBookHelper.isFirstOpen());
        assertFalse(SPHelperTemp.getInstance().getBoolean(FirstOpenBookHelper.KEY_IS_FIRST_LOAD_OPEN_BOOK, true));
    }
}
