package com.vellelor.cata.akmh.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import cartoon.CartoonUtil;
import server.StandInServer;

import static com.vellelor.cata.akmh.online.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comic reader's screens as the app reaches them: a shelf comic's tap opens ActivityCartoon at
 * its read chapter and page; its pages, menu, chapters, buying, ads and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private final AppHost host = new AppHost();
    private StandInServer server;
    private ActivityCartoon reader;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = Backend.start();
        Backend.writeBytes("files/p1.png", PNG);
        Backend.writeBytes("files/p2.png", PNG);
        Backend.write("comics.json", "{'9101':{'name':'Sky','author':'A','status':'N','chapters':["
                + "{'id':1,'name':'One','price':0,'pages':['p1.png','p2.png','p1.png']},"
                + "{'id':2,'name':'Two','price':0,'pages':['p2.png','p1.png','p2.png']},"
                + "{'id':3,'name':'Three','price':5,'pages':['p1.png']}]}}");
        Backend.write("users.json", "{'reader1':{'password':'pw','balance':9}}");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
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

    /** Taps the comic on the shelf and runs the reader it opens until a page shows. */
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
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityCartoon.class.getName(), intent.getComponent().getClassName());
        final ActivityCartoon reader = (ActivityCartoon) host.start(intent);
        this.reader = reader;
        runUntil(() -> reader.currentPage != null && reader.currentPage.paintHead != null);
        return reader;
    }

    private void runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() >= end) {
                System.out.println("HITS " + server.hits);
                if (reader != null) {
                    System.out.println("STATE heads=" + reader.paintHeads + " pos=" + reader.bookController.getReadPosition()
                            + " ch=" + reader.bookController.chapterIndex + "/" + reader.bookController.pageIndex
                            + " pager=" + (reader.pagerAdapter == null ? "-" : reader.pagerAdapter.getSize())
                            + " list=" + (reader.listAdapter == null ? "-" : reader.listAdapter.getSize())
                            + " type=" + reader.cartoonType + " mode=" + reader.displayMode + " vp=" + reader.viewPager.getVisibility());
                    for (int i = 0; reader.paintHeads != null && i < reader.paintHeads.size(); i++) {
                        CartoonPaintHead h = reader.paintHeads.valueAt(i);
                        System.out.println("HEAD " + h.mChapID + " pages=" + h.getPageSize() + " first=" + (h.getPageSize() > 0 ? h.mPages.get(0).pageIndex + "," + h.mPages.get(0).content : ""));
                    }
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    @Test
    public void aShelfTapOpensTheSavedChapterAndPageInPages() throws Exception {
        shelfComic("2,3");
        ActivityCartoon reader = openFromShelf();
        assertEquals(2, reader.currentPage.paintHead.mChapID);
        assertEquals(3, reader.currentPage.pageIndex);
        assertEquals(View.VISIBLE, reader.viewPager.getVisibility());
    }
}
