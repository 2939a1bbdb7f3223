/*
 * Robolectric tests check the comic data layer against the local Backend server: batch chapter
 * downloads, offline reading and deletion, DRM unlocks, danmu, and chapter orders. setUp clears
 * the chapter manager's singleton, writes two page images and comic 9001 with four chapters
 * (chapter 3 priced 5, chapter 4 listed as drmRefused), gives reader1 a balance of 3, and reports
 * a Wi-Fi connection. It also replaces the shelf activity's handler with one that records a copy
 * of each message. Results arrive as these messages, so the helpers search the recorded list by
 * message code and tests wait for them with await.
 */
package com.vellelor.cata.akmh.online;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.tools.FILE;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import app.cartoon.download.CartoonChapterManager;
import app.cartoon.download.DownloadQueue;
import app.danmu.DanmuLane;
import app.danmu.DanmuManager;
import app.order.CartoonDownloader;
import app.order.OrderTask;
import cartoon.CartoonBook;
import cartoon.CartoonUtil;
import cartoon.PaintDeleteThread;
import download.ChapterCacheManager;
import server.StandInServer;

import static com.vellelor.cata.akmh.online.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comic reader's data side against the stand-in server: batch downloads read offline and
 * deleted, DRM unlocks, danmu, and the comics' chapter orders.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicDataTest {
    /**
     * Base64-decoded image bytes, written below as both page files the chapters refer to.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private StandInServer server;
    /**
     * Filled on the main looper by the replacement handler and read by the lookup helpers.
     */
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Nulling the singleton gives each test a new manager with empty queues.
        CartoonChapterManager.instance = null;
        Backend.writeBytes("files/c1.png", PNG);
        Backend.writeBytes("files/c2.png", PNG);
        Backend.write("comics.json", "{'9001':{'name':'Sky','author':'A','status':'N','drmRefused':[4],'chapters':["
                + "{'id':1,'name':'One','price':0,'pages':['c1.png','c2.png']},{'id':2,'name':'Two','price':0,'pages':['c2.png']},"
                + "{'id':3,'name':'Three','price':5,'pages':['c1.png']},{'id':4,'name':'Four','price':0,'pages':['c1.png']}]}}");
        // reader1's balance of 3 is below chapter 3's price of 5.
        Backend.write("users.json", "{'reader1':{'balance':3}}");
        Account.getInstance().userName = "reader1";
        network(ConnectivityManager.TYPE_WIFI);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        shelf.mHandler = new Handler(Looper.getMainLooper(), msg -> {
            // Message.obtain copies the message because Android recycles the original once the
            // handler returns.
            messages.add(Message.obtain(msg));
            return true;
        });
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network so the app sees itself offline; any other type
        // is a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private Message message(int what) {
        // Iterates over a copy, so messages recorded during the loop do not disturb it; returns
        // the first message with the given code, or null.
        for (Message msg : new ArrayList<>(messages)) {
            if (msg.what == what) {
                return msg;
            }
        }
        return null;
    }

    private CartoonHeadResult head(int chapter) {
        for (Message msg : new ArrayList<>(messages)) {
            // Messages with code 910017 carry a CartoonHeadResult, matched here by the chapter
            // index in its header.
            if (msg.what == 910017 && ((CartoonHeadResult) msg.obj).mHeader.chapterIndex == chapter) {
                return (CartoonHeadResult) msg.obj;
            }
        }
        return null;
    }

    private Bitmap page(int chapter, int pageIndex) {
        for (Message msg : new ArrayList<>(messages)) {
            // Messages with code 910015 carry a CartoonDownloadResult, matched by chapter
            // (mPaintId) and page (mPageId).
            if (msg.what == 910015 && ((CartoonDownloadResult) msg.obj).mPaintId == chapter
                    && ((CartoonDownloadResult) msg.obj).mPageId == pageIndex) {
                return ((CartoonDownloadResult) msg.obj).mBitmap;
            }
        }
        return null;
    }

    /** Opens the comic's chapter as the reader does: its head, then its first page. */
    private Bitmap read(CartoonBook book, int chapter) throws Exception {
        // The head must arrive before loadPaint because page 1 is taken from it; the wait then
        // ends on the page's bitmap or on message 910016 or 0x19c, and null is returned when no
        // bitmap came.
        book.loadPage(PATH.getPaintPath("9001", String.valueOf(chapter)), chapter, 1, CartoonUtil.TASK_READ);
        await(() -> head(chapter) != null);
        CartoonPaintHead head = head(chapter).mHead;
        book.loadPaint(head.getPage(1), CartoonUtil.TASK_READ);
        await(() -> page(chapter, 1) != null || message(910016) != null || message(0x19c) != null);
        return page(chapter, 1);
    }

    @Test
    public void aBatchDownloadsOneChapterAtATimeReadsOfflineAndIsDeleted() throws Exception {
        CartoonUtil.showDownloadMenu("9001", "", 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView chapters = menu.getListView();
        // The menu lists all four chapters with their download state; rows 0 and 1 are picked
        // before confirming.
        assertEquals(4, chapters.getCount());
        assertEquals("One · Not downloaded", chapters.getAdapter().getItem(0));
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        chapters.performItemClick(chapters.getAdapter().getView(1, null, chapters), 1, 1);
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadQueue queue = CartoonChapterManager.getInstance().getQueue("9001");
        assertEquals(2, queue.getAllTasks().size());
        // Each poll also asserts that at most one chapter is downloading, so the queue runs one at
        // a time until nothing is left.
        await(() -> {
            assertTrue(queue.countDownloading() <= 1);
            return CartoonChapterManager.getInstance().getDownloadCount("9001") == 0;
        });
        assertTrue(FILE.isExist(PATH.getPaintPath("9001", "2")));
        assertNotNull(message(910003));

        // With no network, chapter 1 still reads from the files the batch saved.
        network(-1);
        Bitmap offline = read(new CartoonBook("9001", 1, 1), 1);
        assertNotNull(offline);

        // run() works on the current thread; message 202 then carries the deleted chapter list
        // [1].
        new PaintDeleteThread("9001", new ArrayList<>(Arrays.asList(1))).run();
        await(() -> message(202) != null);
        assertFalse(FILE.isExist(PATH.getPaintPath("9001", "1")));
        assertEquals(Arrays.asList(1), message(202).obj);
    }

    @Test
    public void withoutANetworkTheQueuePausesItsChapters() throws Exception {
        network(-1);
        // Offline, both chapters enter the queue with status 2 and no order request reaches the
        // server.
        CartoonChapterManager.getInstance().addDownloads("9001", Arrays.asList(1, 2));
        DownloadQueue queue = CartoonChapterManager.getInstance().getQueue("9001");
        assertEquals(2, queue.getDownloadInfo(1).downloadStatus);
        assertEquals(2, queue.getDownloadInfo(2).downloadStatus);
        assertEquals(0, server.hits("/zybk/api/cartoon/order"));
    }

    @Test
    public void aChapterWithoutTokenIsUnlockedAndARefusedUnlockReachesTheDialog() throws Exception {
        CartoonBook book = new CartoonBook("9001", 1, 1);
        Bitmap shown = read(book, 1);
        assertNotNull(shown);
        // Reading chapter 1 makes one DRM request and returns its page.
        assertEquals(1, server.hits("/zybk/api/cartoon/drm"));

        // Chapter 4 is in drmRefused, so no page comes back; message 0x19c carries the chapter in
        // arg1 and the server's refusal text.
        assertEquals(null, read(book, 4));
        Message dialog = message(0x19c);
        assertNotNull(dialog);
        assertEquals(4, dialog.arg1);
        assertEquals("This chapter can't be unlocked", dialog.obj);
    }

    @Test
    public void danmuCountsAndListsShowAndASentOneNeedsTextAndLogin() throws Exception {
        // Chapter 1 has two danmus on page 1 and one on page 2, so the counts map holds 1→2 and
        // 2→1 and loading page 1 gives two.
        Backend.write("danmus.json", "{'9001':[{'id':'a','content':'nice','chapterId':'1','bookPage':'1','arc':0},"
                + "{'id':'b','content':'wow','chapterId':'1','bookPage':'1','arc':1},{'id':'c','content':'later','chapterId':'1','bookPage':'2','arc':0}]}");
        CartoonPaintHead head = new CartoonPaintHead();
        head.mBookId = "9001";
        head.mChapID = 1;
        CartoonPaintHead.CartoonPaintPage page = new CartoonPaintHead.CartoonPaintPage();
        page.paintHead = head;
        page.pageIndex = 1;
        DanmuManager danmu = new DanmuManager(new View(RuntimeEnvironment.getApplication()));
        danmu.loadDanmuCounts(page);
        await(() -> Integer.valueOf(2).equals(head.mChapteDanmuCounts.get(1)) && Integer.valueOf(1).equals(head.mChapteDanmuCounts.get(2)));
        danmu.loadDanmus(page);
        await(() -> danmu.danmuCount == 2);

        // Neither the empty text nor the send without a user name may reach the server; the sleep
        // gives any request time to arrive before the check.
        danmu.sendDanmu("", page);
        Account.getInstance().userName = "";
        danmu.sendDanmu("hello", page);
        Thread.sleep(300);
        await(() -> true);
        assertTrue(server.danmusSent.isEmpty());

        Account.getInstance().userName = "reader1";
        // Signed in again, the send reaches the server and message 920014 follows; exactly one
        // lane then starts with a danmu marked as the user's own.
        danmu.sendDanmu("hello", page);
        await(() -> message(920014) != null);
        assertEquals("hello", server.danmusSent.get(0).getString("content"));
        int mine = 0;
        for (DanmuLane lane : danmu.lanes) {
            mine += lane.getDanmus().isEmpty() || !lane.getDanmus().get(0).mine ? 0 : 1;
        }
        assertEquals(1, mine);
    }

    @Test
    public void anOwnedChapterIsOrderedAndDownloadedAndAnUnownedOneIsMarkedCharged() throws Exception {
        String owned = PATH.getPaintPath("9001", "2");
        // Chapter 2 costs 0, so ordering it saves its file.
        CartoonDownloader.getInstance().download(URL.appendURLParam(URL.URL_CARTOON_CHAP_ORDER + "&bid=9001&cid=2"), owned, OrderTask.TYPE_BOOK_DOWNLOAD);
        await(() -> FILE.isExist(owned));

        String unowned = PATH.getPaintPath("9001", "3");
        // Chapter 3 costs 5 against a balance of 3: message 117 arrives, no file is saved and the
        // chapter's charge state becomes 1.
        CartoonDownloader.getInstance().download(URL.appendURLParam(URL.URL_CARTOON_CHAP_ORDER + "&bid=9001&cid=3"), unowned, OrderTask.TYPE_BOOK_DOWNLOAD);
        await(() -> message(117) != null);
        assertFalse(FILE.isExist(unowned));
        assertEquals(1, ChapterCacheManager.getInstance().getChargeState(3));
    }
}
