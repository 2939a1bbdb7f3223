package com.vellelor.cata.akmh.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import cartoon.CartoonUtil;
import login.LoginHelper;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comic reader's screens as the app reaches them: a shelf comic's tap opens ActivityCartoon at
 * its read chapter and page (a bad id closes it); a missing page in list mode shows its reload
 * state; a paid chapter shows its sale view, and the fee page stays unpaid; buying it from the sale view charges
 * the balance or, logged out, asks for the login page; a tap's read menu opens the chapters screen (list, reverse
 * sort, a tap opens that chapter; bookmarks listed and deleted); its more window bookmarks and its night item turns
 * night on; the reading info's ad
 * item and its refetch after ten minutes; leaving returns result 4 and keeps the place. Then the menu's
 * services (add to shelf, update notice, web pages, eye care, settings), volume keys, the rest reminder and the
 * read time; list scrolling to the next chapter and the read-over notice; a failed chapter list's retry; danmus
 * shown, sent and turned off and on; a full_h5 ad item's page; the gift box.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.writeBytes("files/p1.png", PNG);
        Backend.writeBytes("files/p2.png", PNG);
        Backend.write("users.json", "{'reader1':{'password':'pw','balance':9}}");
        Backend.write("cartoon_info.json", "{'9101':{'fee':{'bookId':'9101','bookName':'Sky','authorName':'A'},"
                + "'ads':[{'id':7,'text':'Read more skies','path':'/zybook3/app/app.php?ca=Ad.Sky','type':'banner','action':'full_h5'}]}}");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Leaves the readers a test opened, as the user does, so their page loaders end: each loader's work thread
     * waits on one shared download lock, and a reader left running would take the next test's wake-ups.
     */
    @After
    public void closeReaders() throws Exception {
        java.util.List<Thread> workers = new java.util.ArrayList<>();
        for (Activity activity : host.activities) {
            if (activity instanceof ActivityCartoon && ActivityCartoon.getBookController((ActivityCartoon) activity) != null) {
                workers.add(ActivityCartoon.getBookController((ActivityCartoon) activity).paintLoader.mPageWorkThread);
                activity.finish();
            }
        }
        host.destroyFinished();
        for (Thread worker : workers) {
            worker.join(5000);
        }
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /** Comic 9101: chapters 1 and 2 free, 3 to buy; readType 3 reads in pages, 2 in a list. */
    private static void comic(int readType, String secondPage) throws Exception {
        Backend.write("comics.json", "{'9101':{'name':'Sky','author':'A','status':'N','readType':" + readType + ",'chapters':["
                + "{'id':1,'name':'One','price':0,'pages':['p1.png','" + secondPage + "','p1.png']},"
                + "{'id':2,'name':'Two','price':0,'pages':['p2.png','p1.png','p2.png']},"
                + "{'id':3,'name':'Three','price':5,'pages':['p1.png']}]}}");
    }

    /** The comic on the shelf, read to {@code readPosition} ("chapter,page"). */
    private static void shelfComic(String readPosition) {
        BookItem item = new BookItem();
        item.mFile = PATH.getBookDir() + "comic9101";
        item.mName = "Sky";
        item.mBookID = 9101;
        item.mDownTotalSize = CartoonUtil.CARTOON_DOWN_TOTAL_SIZE;
        item.mReadPosition = readPosition;
        item.mReadTime = 100;
        DBAdapter.getInstance().insertBook(item);
    }

    /** Taps the comic on the shelf and runs the reader it opens until {@code ready}. */
    private ActivityCartoon openFromShelf() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookShelfFragment shelf = new BookShelfFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shelf).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = shelf.shelfGrid;
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1600);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return (ActivityCartoon) host.start(started(ActivityCartoon.class));
    }

    private Intent started(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    @Test
    public void aShelfTapOpensTheSavedChapterAndPageInPagesAndABadIdCloses() throws Exception {
        comic(3, "p2.png");
        shelfComic("2,3");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        assertEquals(2, reader.currentPage.paintHead.mChapID);
        assertEquals(3, reader.currentPage.pageIndex);
        assertEquals(View.VISIBLE, reader.viewPager.getVisibility());
        runUntil(() -> reader.pagerAdapter.getCurrentView() != null && reader.pagerAdapter.getCurrentView().getBitmap() != null);

        CartoonUtil.openCartoon("", 1, 1);
        Activity bad = Robolectric.buildActivity(ActivityCartoon.class, started(ActivityCartoon.class)).create().get();
        assertTrue(bad.isFinishing());
        assertEquals(bad.getString(R.string.book_open_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAListAMissingPageShowsItsReloadState() throws Exception {
        comic(2, "gone.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.listAdapter != null && reader.listAdapter.getSize() > 0);
        assertEquals(View.VISIBLE, reader.listView.getVisibility());
        runUntil(() -> {
            for (int i = 0; i < reader.listView.getChildCount(); i++) {
                CartoonPageView view = (CartoonPageView) reader.listView.getChildAt(i);
                if (view.getPageIndex() == 2 && view.isLoadFailed()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aPaidChapterShowsItsSaleViewAndTheFeePageStaysUnpaid() throws Exception {
        comic(3, "p2.png");
        shelfComic("3,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.pageView.saleView != null && reader.pageView.saleView.getVisibility() == View.VISIBLE);

        Activity fee = host.start(new Intent(reader, ActivityFee.class).putExtra("feeUrl", "http://" + com.torbedor.iReader.app.URL.HOST + "/fee"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fee).getResultCode());
    }

    /** Buying from the sale view: enough balance unlocks; logged out ends in the login screen; short stays locked. */
    @Test
    public void buyingAPaidChapterChargesOrLeadsToLogin() throws Exception {
        Backend.write("comics.json", "{'9101':{'name':'Sky','readType':3,'chapters':[{'id':1,'name':'One','price':0,'pages':['p1.png']},"
                + "{'id':2,'name':'Two','price':0,'pages':['p1.png']},{'id':3,'name':'Three','price':5,'pages':['p1.png']},"
                + "{'id':4,'name':'Four','price':5,'pages':['p1.png']}]}}");
        shelfComic("3,1");
        ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.pageView.saleView != null && reader.pageView.saleView.getVisibility() == View.VISIBLE);
        // Logged out: the order link answers 50000, and the login page is asked for (from the request's thread).
        LoginHelper.loginVisible = false;
        reader.pageView.saleView.buyView.performClick();
        runUntil(() -> LoginHelper.loginVisible);
        assertTrue(server.comicBought.isEmpty());

        // Logged in, Buy orders for the user signed in: short, it stays locked with no login; then it is bought.
        LoginHelper.loginVisible = false;
        Account.getInstance().onLogin("reader1", "s1");
        Backend.write("users.json", "{'reader1':{'password':'pw','balance':2}}");
        closeReaders();
        DBAdapter.getInstance().deleteBookByBookId(9101);
        shelfComic("4,1");
        ActivityCartoon again = openFromShelf();
        runUntil(() -> again.pageView.saleView != null && again.pageView.saleView.getVisibility() == View.VISIBLE);
        again.pageView.saleView.buyView.performClick();
        runUntil(() -> server.hits("/zybk/api/cartoon/buy") == 2);
        host.run(500);
        assertTrue(server.comicBought.isEmpty());
        assertFalse(LoginHelper.loginVisible);

        Backend.write("users.json", "{'reader1':{'password':'pw','balance':9}}");
        again.pageView.saleView.buyView.performClick();
        runUntil(() -> server.comicBought.contains("reader1/9101/4"));
        assertEquals(5, (int) server.comicSpent.get("reader1"));
    }

    /** A tap shows the read menu; its item 1 opens the chapters screen: list, reverse sort, a tap opens that chapter; bookmarks. */
    @Test
    public void theMenusChaptersItemListsSortsAndOpensChaptersAndBookmarks() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        assertTrue(ActivityCartoon.getBookController(reader).addBookmark("Sky"));
        reader.getHandler().sendMessage(reader.getHandler().obtainMessage(910021, 910022));
        host.run(100);
        View chaptersItem = null;
        for (int i = 0; i < reader.cartoonReadWindow.menuView.getChildCount(); i++) {
            View entry = reader.cartoonReadWindow.menuView.getChildAt(i);
            if (reader.getString(R.string.cartoon_menu_chapters).equals(((android.widget.TextView) entry).getText().toString())) {
                chaptersItem = entry;
            }
        }
        chaptersItem.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        final ActivityCartoonChapters chapters = (ActivityCartoonChapters) host.start(started(ActivityCartoonChapters.class));
        runUntil(() -> chapters.chapterAdapter.getCount() == 3);
        assertEquals(1, chapters.chapterAdapter.getItem(0).mPaintId);
        chapters.onToolMenuItemClick(chapters.mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id));
        assertEquals(3, chapters.chapterAdapter.getItem(0).mPaintId);
        chapters.chapterList.performItemClick(null, 1, 0);
        Intent opened = started(ActivityCartoon.class);
        assertEquals(2, opened.getIntExtra("paintId", -1));
        assertTrue(chapters.isFinishing());
        assertEquals(1, chapters.markAdapter.getCount());
        // A long press on the mark offers delete (first), which removes it from the list and the database.
        View row = chapters.markAdapter.getView(0, null, chapters.markList);
        chapters.markList.getOnItemLongClickListener().onItemLongClick(chapters.markList, row, 0, 0);
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.ListView) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        assertEquals(0, chapters.markAdapter.getCount());
        assertEquals(0, DBAdapter.getInstance().queryBookMarksA(DBAdapter.getInstance().queryBookID(9101).mID).size());
    }

    /** The read menu's services: the more window's bookmark adds one; the night item turns night mode on. */
    @Test
    public void theMenusMoreWindowBookmarksAndItsNightItemTurnsNightOn() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,2");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        reader.getHandler().sendMessage(reader.getHandler().obtainMessage(910021, 910022));
        host.run(100);
        assertTrue(reader.mControl.windows.indexOfValue(reader.cartoonReadWindow) >= 0);
        assertTrue(reader.cartoonReadWindow.isShown());
        ((android.view.ViewGroup) reader.cartoonReadWindow.barButtons.get(36)).getChildAt(0).performClick();
        android.view.ViewGroup more = (android.view.ViewGroup) reader.mControl.windows.get(moremenu.MoreMenuHelper.WINDOW_ID);
        more.findViewWithTag(3).performClick();
        assertEquals(1, DBAdapter.getInstance().queryBookMarksA(DBAdapter.getInstance().queryBookID(9101).mID).size());
        assertTrue(ActivityCartoon.getBookController(reader).isBookmarked());

        for (int i = 0; i < reader.cartoonReadWindow.menuView.getChildCount(); i++) {
            android.widget.TextView entry = (android.widget.TextView) reader.cartoonReadWindow.menuView.getChildAt(i);
            if (reader.getString(R.string.cartoon_menu_night).equals(entry.getText().toString())) {
                entry.performClick();
            }
        }
        assertTrue(reader.nightMode);
        assertTrue(reader.cartoonReadWindow.nightCheck.isChecked());
    }

    @Test
    public void theReadingInfosAdItemIsKeptAndFetchedAgainAfterTenMinutes() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> ActivityCartoon.getAdItem(reader) != null);
        assertEquals("Read more skies", ActivityCartoon.getAdItem(reader).text);
        assertTrue(reader.hasFeeInfo());
        assertEquals(1, server.hits("/zybk/api/cartoon/readinfo"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        runUntil(() -> server.hits("/zybk/api/cartoon/readinfo") == 2);
    }

    @Test
    public void backReturnsResultFourAndKeepsThePlace() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        reader.viewPager.setCurrentItem(1);
        runUntil(() -> reader.currentPage.pageIndex == 2);
        // The back key ends in the activity's finish(), which the platform calls as a virtual method (Robolectric's
        // back press finishes the activity without it).
        reader.finish();
        assertTrue(reader.isFinishing());
        assertEquals(4, shadowOf(reader).getResultCode());
        assertEquals("1,2", DBAdapter.getInstance().queryBookID(9101).mReadPosition);
    }

    /** Shows the read menu, as a tap on the page does. */
    private void showMenu(ActivityCartoon reader) {
        reader.getHandler().sendMessage(reader.getHandler().obtainMessage(910021, 910022));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the read menu's more window (bar 36) and taps its entry {@code id}. */
    private void tapMore(ActivityCartoon reader, int id) {
        ((android.view.ViewGroup) reader.cartoonReadWindow.barButtons.get(36)).getChildAt(0).performClick();
        ((android.view.ViewGroup) reader.mControl.windows.get(moremenu.MoreMenuHelper.WINDOW_ID)).findViewWithTag(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The read menu's services for a comic opened from outside the shelf (as a pushed one): bar 18 shows and puts it on
     * the shelf, then hides; the more window's update notice asks a logged-out reader to log in and is set on the server
     * for a logged-in one; its book circle, reward, report and more-books entries open their pages on the server's host.
     */
    @Test
    public void theMenusAddToShelfUpdateNoticeAndWebPages() throws Exception {
        comic(3, "p2.png");
        CartoonUtil.openCartoon("9101", 1, 1);
        final ActivityCartoon reader = (ActivityCartoon) host.start(started(ActivityCartoon.class));
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        showMenu(reader);
        View addBar = reader.cartoonReadWindow.barButtons.get(18);
        assertEquals(View.VISIBLE, addBar.getVisibility());
        ((android.view.ViewGroup) addBar).getChildAt(0).performClick();
        assertNotNull(DBAdapter.getInstance().queryBookID(9101));
        showMenu(reader);
        showMenu(reader);
        assertEquals(View.GONE, reader.cartoonReadWindow.barButtons.get(18).getVisibility());

        tapMore(reader, 21);
        assertTrue(LoginHelper.loginVisible);
        Account.getInstance().onLogin("reader1", "s1");
        tapMore(reader, 21);
        runUntil(() -> ActivityCartoon.getBookController(reader).isUpdateNotify());
        assertTrue(server.comicNotify.contains("reader1/9101"));

        String host = "http://" + com.torbedor.iReader.app.URL.HOST + "/";
        for (int id : new int[]{8, 12, 22, 38}) {
            tapMore(reader, id);
            assertTrue(started(com.torbedor.iReader.online.ui.ActivityWeb.class).getStringExtra("url").startsWith(host));
        }
    }

    /**
     * The read menu's settings item shows the more settings window: its eye care turns protect-eyes on (a long press
     * opens the eye-care screen); its settings opens the reader's settings screen, whose switches set the read config.
     */
    @Test
    public void theMenusSettingsItemTurnsEyeCareOnAndOpensTheSettingsScreens() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        showMenu(reader);
        for (int i = 0; i < reader.cartoonReadWindow.menuView.getChildCount(); i++) {
            android.widget.TextView entry = (android.widget.TextView) reader.cartoonReadWindow.menuView.getChildAt(i);
            if (reader.getString(R.string.cartoon_menu_settings).equals(entry.getText().toString())) {
                entry.performClick();
            }
        }
        com.torbedor.iReader.ui.window.WindowPdfReadMore more = (com.torbedor.iReader.ui.window.WindowPdfReadMore) reader.baseWindow;
        assertTrue(reader.mControl.isShowing(900000001));
        more.protectEyes.performClick();
        assertTrue(com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        assertTrue(more.protectEyes.isSelected());
        more.protectEyes.performLongClick();
        host.start(started(com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes.class));

        more.findViewWithTag("SETTING").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent settings = started(com.torbedor.iReader.setting.ui.ActivityReaderSetting.class);
        assertEquals("cartoon", settings.getStringExtra("setting_type"));
        Activity screen = host.start(settings);
        android.view.ViewGroup list = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        assertFalse(com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
    }

    /**
     * Housekeeping: the volume keys turn pages only when the read config says so; the rest reminder shows after the
     * set minutes; the read duration counts them, and leaving reports the read time to the logged-in reader's cloud.
     */
    @Test
    public void volumeKeysTurnPagesTheRestReminderShowsAndLeavingReportsTheReadTime() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        Account.getInstance().onLogin("reader1", "s1");
        server.sessions.put("s1", "reader1");
        com.torbedor.iReader.read.Config.ReadConfig config = com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig();
        config.changeRestMindTime(30);
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        config.changeSwitch(com.torbedor.iReader.read.Config.ReadConfig.KEY_ENABLE_VOLUME_KEY, false);
        assertFalse(reader.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)));
        config.changeSwitch(com.torbedor.iReader.read.Config.ReadConfig.KEY_ENABLE_VOLUME_KEY, true);
        reader.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        runUntil(() -> reader.currentPage.pageIndex == 2);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        started(com.torbedor.iReader.read.ui.Activity_RestMinder.class);
        assertTrue(reader.readDuration.getFinalReadDuration() >= Duration.ofMinutes(30).toMillis());

        reader.finish();
        runUntil(() -> !server.cloudReadTimes.getOrDefault("reader1", java.util.Collections.emptyList()).isEmpty());
        assertTrue(server.cloudReadTimes.get("reader1").get(0).getLong("readTime") > 0);
    }

    /** List mode: a tap on the right third turns on; drags bring chapter 2's pages in; past the last chapter, the read-over notice. */
    @Test
    public void inAListScrollingLoadsTheNextChapterAndPastTheLastTheReadOverNotice() throws Exception {
        Backend.write("comics.json", "{'9101':{'name':'Sky','status':'Y','readType':2,'chapters':["
                + "{'id':1,'name':'One','price':0,'pages':['p1.png','p2.png','p1.png','p2.png','p1.png','p2.png','p1.png','p2.png']},"
                + "{'id':2,'name':'Two','price':0,'pages':['p2.png','p1.png']}]}}");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.listView != null && reader.listView.getChildCount() > 1
                && ((CartoonPageView) reader.listView.getChildAt(1)).getBitmap() != null);
        assertEquals(1, reader.listAdapter.getLastChapterId());
        tap(reader.listView, reader.listView.getWidth() - 5);
        runUntil(() -> ActivityCartoon.getBookController(reader).pageIndex == 2);

        dragUntil(reader, () -> {
            for (int i = 0; i < reader.listView.getChildCount(); i++) {
                CartoonPageView page = (CartoonPageView) reader.listView.getChildAt(i);
                if (page.getChapterId() == 2 && page.getBitmap() != null) {
                    return true;
                }
            }
            return false;
        });
        dragUntil(reader, () -> reader.readOver);
        assertEquals(reader.getString(R.string.cartoon_read_over), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ActivityCartoon.getBookController(reader).chapterIndex);
    }

    /** The chapters screen, opened from the read menu while the server has no list for the comic: its error text retries. */
    @Test
    public void aFailedChapterListLoadsOnRetry() throws Exception {
        Backend.write("comics.json", "{}");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        reader.getHandler().sendMessage(reader.getHandler().obtainMessage(910021, 910022));
        host.run(100);
        for (int i = 0; i < reader.cartoonReadWindow.menuView.getChildCount(); i++) {
            android.widget.TextView entry = (android.widget.TextView) reader.cartoonReadWindow.menuView.getChildAt(i);
            if (reader.getString(R.string.cartoon_menu_chapters).equals(entry.getText().toString())) {
                entry.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        final ActivityCartoonChapters chapters = (ActivityCartoonChapters) host.start(started(ActivityCartoonChapters.class));
        final android.widget.TextView error = (android.widget.TextView) chapters.loadingView.findViewById(R.id.loading_anim_txt);
        runUntil(() -> error.getVisibility() == View.VISIBLE && error.getText().toString().equals(chapters.getString(R.string.cartoon_chapter_load_error)));
        assertEquals(0, chapters.chapterAdapter.getCount());

        comic(3, "p2.png");
        error.performClick();
        runUntil(() -> chapters.chapterAdapter.getCount() == 3);
        assertEquals(View.GONE, chapters.loadingView.getVisibility());
    }

    /** A finger's tap at {@code x}, three quarters down the view. */
    private static void tap(View view, float x) {
        long now = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() * 3 / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drags the list up (in the middle, so no tap) and lets go, until {@code done}. */
    private void dragUntil(ActivityCartoon reader, Callable<Boolean> done) throws Exception {
        View list = reader.listView;
        for (int n = 0; !done.call(); n++) {
            assertTrue("not reached by dragging", n < 30);
            long start = android.os.SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f, y = list.getHeight() * 3 / 4f;
            list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, x, y - 200, 0));
            host.run(200);
            runUntil(() -> reader.scrollState == 0);
        }
    }

    /** A page's danmus play over it; its danmu button asks a logged-out user to log in, and sends a logged-in one's text. */
    @Test
    public void aPagesDanmusShowAndALoggedInUserSendsOneButNoEmptyText() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        // Frames come at the display's pace from here, as on a device: the lanes' clock is an animation of weeks,
        // and with Robolectric's default (a frame asked for runs at once, moving the clock) no idle would end.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        Backend.write("danmus.json", "{'9101':[{'id':'a','content':'nice','chapterId':'1','bookPage':'2','arc':0}]}");
        reader.viewPager.setCurrentItem(1);
        final app.danmu.DanmuManager danmu = ActivityCartoon.getDanmuController(reader).manager;
        runUntil(() -> danmu.danmuCount == 1 && danmu.lanes.get(0).getDanmus().size() == 1);
        assertEquals("nice", danmu.lanes.get(0).getDanmus().get(0).content);

        reader.danmuInfoView.performClick();
        started(com.torbedor.iReader.account.Login.ui.LoginActivity.class);
        assertEquals(View.INVISIBLE, reader.editorView.getVisibility());

        Account.getInstance().onLogin("reader1", "s1");
        // The button drops a tap within 800 ms of the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        reader.danmuInfoView.performClick();
        assertEquals(View.VISIBLE, reader.editorView.getVisibility());
        reader.editorView.mEditText.setText("  ");
        reader.editorView.mSend.performClick();
        reader.editorView.mEditText.setText("hello");
        reader.editorView.mSend.performClick();
        // Sent: the reader closes the editor (and the progress dialog) once the lane has it.
        runUntil(() -> server.danmusSent.size() == 1);
        runUntil(() -> reader.editorView.getVisibility() == View.INVISIBLE);
        assertEquals(2, danmu.danmuCount);
        assertEquals("hello", server.danmusSent.get(0).getString("content"));
        assertEquals("2", server.danmusSent.get(0).getString("bookPage"));
        assertEquals(1, server.hits("/zybk/api/danmu/post"));
    }

    /** The menu's danmu item turns danmu off, and it stays off when the reader opens again; its button turns it on. */
    @Test
    public void danmuTurnedOffInTheMenuStaysOffOnReopeningAndItsButtonTurnsItOn() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        ActivityCartoon reader = openFromShelf();
        reader.getHandler().sendMessage(reader.getHandler().obtainMessage(910021, 910022));
        host.run(100);
        for (int i = 0; i < reader.cartoonReadWindow.menuView.getChildCount(); i++) {
            android.widget.TextView entry = (android.widget.TextView) reader.cartoonReadWindow.menuView.getChildAt(i);
            if (reader.getString(R.string.cartoon_menu_danmu).equals(entry.getText().toString())) {
                entry.performClick();
            }
        }
        assertFalse(reader.danmuOpen);
        assertFalse(reader.cartoonReadWindow.danmuCheck.isChecked());
        assertTrue(ActivityCartoon.getDanmuController(reader).manager.paused);

        // Opened again, as in a new process: the setting is read from where it was kept.
        closeReaders();
        com.torbedor.iReader.read.Config.ConfigMgr.getInstance().readConfig = null;
        DBAdapter.getInstance().deleteBookByBookId(9101);
        shelfComic("1,1");
        ActivityCartoon again = openFromShelf();
        assertFalse(again.danmuOpen);
        assertEquals(again.getString(R.string.cartoon_danmu_open), again.danmuInfoView.getText().toString());
        // The lanes play from here on, at the display's pace (see the danmu test above).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        again.danmuInfoView.performClick();
        assertTrue(again.danmuOpen);
        assertTrue(com.torbedor.iReader.DB.SPHelper.getInstance().getBoolean(com.torbedor.iReader.read.Config.ReadConfig.KEY_CARTOON_DANMU, false));
        assertFalse(ActivityCartoon.getDanmuController(again).manager.paused);
    }

    /** The reading info's "full_h5" ad item shows over the page read; a tap opens its page in the web screen. */
    @Test
    public void aFullH5AdItemOpensItsPageInTheWebScreen() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> ActivityCartoon.getAdItem(reader) != null && reader.currentPage != null && reader.currentPage.paintHead != null);
        reader.viewPager.setCurrentItem(1);
        runUntil(() -> reader.adView != null && reader.adView.getVisibility() == View.VISIBLE);
        assertEquals("Read more skies", reader.adView.getText().toString());
        reader.adView.performClick();
        Intent web = started(com.torbedor.iReader.online.ui.ActivityWeb.class);
        assertEquals("http://" + com.torbedor.iReader.app.URL.HOST + "/zybook3/app/app.php?ca=Ad.Sky", web.getStringExtra("url"));
    }

    /** The read menu's gift box shows only while the stand-in's chapter gift answer has it open. */
    @Test
    public void theMenusGiftBoxFollowsTheGiftAnswer() throws Exception {
        comic(3, "p2.png");
        Backend.write("chap_gift.json", "{'9101':{'giftBox':{'giftSwitch':1,'lineSwitch':0}}}");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromShelf();
        runUntil(() -> server.hits("/zybk/api/chapter/gift") > 0 && reader.currentPage != null && reader.currentPage.paintHead != null);
        host.run(500);
        reader.getHandler().sendMessage(reader.getHandler().obtainMessage(910021, 910022));
        host.run(100);
        assertEquals(View.GONE, reader.cartoonReadWindow.giftView.getVisibility());

        closeReaders();
        Backend.write("chap_gift.json", "{'9101':{'giftBox':{'giftSwitch':1,'lineSwitch':1}}}");
        DBAdapter.getInstance().deleteBookByBookId(9101);
        shelfComic("1,1");
        final ActivityCartoon again = openFromShelf();
        runUntil(() -> ActivityCartoon.getBookController(again).isGiftBoxOpen() && again.currentPage != null && again.currentPage.paintHead != null);
        again.getHandler().sendMessage(again.getHandler().obtainMessage(910021, 910022));
        host.run(100);
        assertEquals(View.VISIBLE, again.cartoonReadWindow.giftView.getVisibility());
    }

    /** Starts the app from its launcher and taps the comic on the home screen's shelf, as a new user does. */
    private ActivityCartoon openFromHome() throws Exception {
        return tapShelfComic(Backend.startHome(host));
    }

    private ActivityCartoon tapShelfComic(ActivityBookShelf home) throws Exception {
        ((BookShelfFragment) home.getCurrentFragment()).shelfGrid.performItemClick(null, 0, 0);
        runUntil(() -> host.current() instanceof ActivityCartoon);
        return (ActivityCartoon) host.current();
    }

    /** Fills the login page in front with reader1's name and the password, and submits it. */
    private LoginActivity submitLogin(String password) {
        LoginActivity login = (LoginActivity) host.current();
        login.loginFragment.mName.setText("reader1");
        login.loginFragment.mPassword.setText(password);
        login.loginFragment.mSubmit.performClick();
        return login;
    }

    private static boolean showsSale(CartoonPageView view) {
        return view != null && view.saleView != null && view.saleView.getVisibility() == View.VISIBLE;
    }

    /**
     * Signed in from the Mine tab, the reader pages on (right taps) from free chapter 2's last page onto its end
     * marker, which shows paid chapter 3's sale view; Buy charges the balance and chapter 3's page shows.
     */
    @Test
    public void pagingOnIntoAPaidChapterShowsItsSaleViewAndBuyingShowsItsPages() throws Exception {
        comic(3, "p2.png");
        shelfComic("2,3");
        ActivityBookShelf home = Backend.startHome(host);
        home.mTabBar.getChildAt(MainTabConfig.TAB_NORMAL_MINE_INDEX).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MineFragment) home.getCurrentFragment()).mUserName.performClick();
        host.run(200);
        LoginActivity login = submitLogin("pw");
        runUntil(login::isFinishing);
        home.mTabBar.getChildAt(MainTabConfig.TAB_SHELF_INDEX).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ActivityCartoon reader = tapShelfComic(home);
        runUntil(() -> reader.pagerAdapter != null && reader.pagerAdapter.getCurrentView() != null
                && reader.pagerAdapter.getCurrentView().getBitmap() != null && reader.pagerAdapter.getCurrentView().getPageIndex() == 3);

        tap(reader.viewPager, reader.viewPager.getWidth() - 5);
        runUntil(() -> showsSale(reader.pagerAdapter.getCurrentView()));
        assertEquals(3, reader.pagerAdapter.getCurrentView().getChapterId());
        reader.pagerAdapter.getCurrentView().saleView.buyView.performClick();
        runUntil(() -> server.comicBought.contains("reader1/9101/3"));
        assertEquals(5, (int) server.comicSpent.get("reader1"));
        runUntil(() -> reader.pagerAdapter.getCurrentView().getChapterId() == 3 && reader.pagerAdapter.getCurrentView().getPageIndex() == 1
                && reader.pagerAdapter.getCurrentView().getBitmap() != null);
        assertFalse(showsSale(reader.pagerAdapter.getCurrentView()));
    }

    /** A comic the server lacks shows that its page did not load; once the server has it, Reload opens its pages. */
    @Test
    public void aComicThatFailedToLoadOpensItsPagesAfterReloadOnceTheServerHasIt() throws Exception {
        Backend.write("comics.json", "{}");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromHome();
        runUntil(() -> reader.pageView.isLoadFailed());
        assertEquals(reader.getString(R.string.cartoon_page_load_failed), reader.pageView.stateText.getText().toString());

        comic(3, "p2.png");
        reader.pageView.reloadButton.performClick();
        runUntil(() -> reader.pagerAdapter != null && reader.pagerAdapter.getCurrentView() != null
                && reader.pagerAdapter.getCurrentView().getBitmap() != null);
        assertEquals(1, reader.pagerAdapter.getCurrentView().getChapterId());
        assertEquals(View.GONE, reader.pageView.getVisibility());
    }

    /**
     * Logged out, Buy on a paid chapter's sale view asks for login; signed in on that page, Buy with too little
     * balance leaves the sale view and charges nothing, and with enough it charges the user signed in once and the
     * chapter's pages show in place.
     */
    @Test
    public void buyingFromASaleViewShownBeforeLoginChargesTheUserSignedInSinceAndShowsThePages() throws Exception {
        comic(3, "p2.png");
        shelfComic("3,1");
        final ActivityCartoon reader = openFromHome();
        runUntil(() -> showsSale(reader.pageView));
        reader.pageView.saleView.buyView.performClick();
        runUntil(() -> host.current() instanceof LoginActivity);
        assertTrue(server.comicBought.isEmpty());

        Backend.write("users.json", "{'reader1':{'password':'pw','balance':2}}");
        LoginActivity login = submitLogin("pw");
        runUntil(login::isFinishing);
        host.leave(login);
        reader.pageView.saleView.buyView.performClick();
        runUntil(() -> server.hits("/zybk/api/cartoon/buy") == 2);
        host.run(500);
        assertTrue(server.comicBought.isEmpty());
        assertTrue(showsSale(reader.pageView));

        Backend.write("users.json", "{'reader1':{'password':'pw','balance':9}}");
        reader.pageView.saleView.buyView.performClick();
        runUntil(() -> server.comicBought.contains("reader1/9101/3"));
        runUntil(() -> reader.pagerAdapter != null && reader.pagerAdapter.getCurrentView() != null
                && reader.pagerAdapter.getCurrentView().getBitmap() != null);
        assertEquals(3, reader.pagerAdapter.getCurrentView().getChapterId());
        assertEquals(View.GONE, reader.pageView.getVisibility());
        assertEquals(1, server.comicBought.size());
        assertEquals(5, (int) server.comicSpent.get("reader1"));
    }

    /** The page of the chapter in the reader's pager that shows a failed load; null when none does. */
    private static CartoonPageView failedPage(ActivityCartoon reader, int chapter) {
        for (int i = 0; reader.viewPager != null && i < reader.viewPager.getChildCount(); i++) {
            CartoonPageView view = (CartoonPageView) reader.viewPager.getChildAt(i);
            if (view.getChapterId() == chapter && view.isLoadFailed()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Chapter 2's unlock is refused: its page, loaded beside chapter 1's last page while chapter 1 is read, fails
     * without a dialog; turned to, it is asked again, and the refusal's dialog shows.
     */
    @Test
    public void turningOntoAChapterWhoseUnlockIsRefusedAsksAgainAndShowsTheDialog() throws Exception {
        Backend.write("comics.json", "{'9101':{'name':'Sky','readType':3,'drmRefused':[2],'chapters':["
                + "{'id':1,'name':'One','price':0,'pages':['p1.png','p2.png']},{'id':2,'name':'Two','price':0,'pages':['p2.png']}]}}");
        shelfComic("1,2");
        final ActivityCartoon reader = openFromHome();
        runUntil(() -> failedPage(reader, 2) != null);
        assertNull(host.dialog());
        int asked = server.hits("/zybk/api/cartoon/drm");

        tap(reader.viewPager, reader.viewPager.getWidth() - 5);
        runUntil(() -> host.dialog() != null);
        assertEquals(2, reader.pagerAdapter.getCurrentView().getChapterId());
        assertTrue(server.hits("/zybk/api/cartoon/drm") > asked);
    }

    /**
     * The read menu's update notice, logged out, opens the login page; refused there, the reader leaves it (back)
     * and taps the notice again; signed in on the second page, it closes, the reader is in front and the notice
     * turns on.
     */
    @Test
    public void signedInFromTheUpdateNoticeAfterARefusalTheReaderComesBackAndItsNoticeTurnsOn() throws Exception {
        comic(3, "p2.png");
        shelfComic("1,1");
        final ActivityCartoon reader = openFromHome();
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        tap(reader.viewPager, reader.viewPager.getWidth() / 2);
        host.run(100);
        tapMore(reader, 21);
        host.run(100);
        final LoginActivity refused = submitLogin("wrong");
        runUntil(() -> refused.loginFragment.mMessage.length() > 0);
        host.back();
        assertSame(reader, host.current());

        tapMore(reader, 21);
        host.run(100);
        LoginActivity login = submitLogin("pw");
        runUntil(login::isFinishing);
        assertSame(reader, host.current());
        tapMore(reader, 21);
        runUntil(() -> ActivityCartoon.getBookController(reader).isUpdateNotify());
        assertTrue(server.comicNotify.contains("reader1/9101"));
    }
}
