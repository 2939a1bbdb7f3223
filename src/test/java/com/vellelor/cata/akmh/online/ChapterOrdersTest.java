package com.vellelor.cata.akmh.online;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.vellelor.cata.akmh.R;
import org.robolectric.shadows.ShadowToast;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.cata.akmh.AppHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chapter updates, chapter and pack downloads, orders, QQ pay, the chapter-end gift block and
 * sharing, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterOrdersTest {
    private final AppHost host = new AppHost();
    private StandInServer server;
    /** The messages that reached the screen in front. */
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /** An online book on the shelf whose cached chapter list holds the given count. */
    private static BookItem addOnlineBook(int bookId, int chapters) throws Exception {
        BookItem item = new BookItem();
        item.mFile = PATH.getWorkDir() + "books/" + bookId + ".epub";
        item.mName = "Book " + bookId;
        item.mBookID = bookId;
        item.mType = 10;
        DBAdapter.getInstance().insertBook(item);
        Files.write(new File(PATH.getChapListPathName_New(bookId)).toPath(),
                ("<chapters><totalRecord>" + chapters + "</totalRecord></chapters>").getBytes(StandardCharsets.UTF_8));
        return item;
    }

    /** Records each message that the front screen's handler gets, then lets the screen handle it. */
    private void recordMessages(final ActivityBase screen) {
        screen.mHandler = new Handler(Looper.getMainLooper(), msg -> {
            messages.add(Message.obtain(msg));
            return screen.handleMessage(msg);
        });
    }

    private int message(int what) {
        for (Message msg : messages) {
            if (msg.what == what) {
                return msg.arg1;
            }
        }
        throw new AssertionError("no message " + what);
    }

    @Test
    public void anAlarmTickAfterTheStartGivesAShortBookTheServersNewChapterCount() throws Exception {
        write("chapter_counts.json", "{'11':{'count':30,'name':'The Flood'},'12':{'count':5}}");
        addOnlineBook(11, 20);
        addOnlineBook(12, 5);
        host.start(host.launcherIntent());
        host.tap(true);
        host.run(3000);
        int before = server.hits("/zybk/api/bookshelf/chapterupdate");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertNotNull(tick);
        tick.operation.send();
        await(() -> server.hits("/zybk/api/bookshelf/chapterupdate") > before
                && DBAdapter.getInstance().queryBookID(11).mNewChapCount == 30);
        assertEquals(0, DBAdapter.getInstance().queryBookID(12).mNewChapCount);
    }

    @Test
    public void theCheckLinkCountsTheNewlyUpdatedBooksAndAnErrorEnvelopeGivesMinusOne() throws Exception {
        write("chapter_counts.json", "{'11':{'count':30},'13':{'count':9}}");
        addOnlineBook(11, 20);
        addOnlineBook(13, 3);
        ActivityController<ActivityBookShelf> controller = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        recordMessages(controller.get());
        controller.newIntent(new Intent(host.app, ActivityBookShelf.class).setData(Uri.parse("local://CheckUpdateOnline")));
        await(() -> !messages.isEmpty());
        assertEquals(2, message(116));
        assertEquals(9, DBAdapter.getInstance().queryBookID(13).mNewChapCount);

        messages.clear();
        new File(Backend.dir, "chapter_counts.json").delete();
        controller.newIntent(new Intent(host.app, ActivityBookShelf.class).setData(Uri.parse("local://CheckUpdateOnline")));
        await(() -> !messages.isEmpty());
        assertEquals(-1, message(116));
    }

    /** The shelf in front, its messages recorded. */
    private ActivityBookShelf shelfInFront() {
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        recordMessages(shelf);
        return shelf;
    }

    @Test
    public void aPayCommandStopsAtTheNoQqToastAndOneWithoutTokenSendsNothing() throws Exception {
        ActivityBookShelf shelf = shelfInFront();
        String others = "'Others':{'appId':'1001','pubAcc':'','pubAccHint':'','nonce':'n1','bargainorId':'b1',"
                + "'timeStamp':'1700000000','sig':'s1','sigType':'HMAC-SHA1'}";
        PluginRely.invokeJavascriptActionDoCommend(new WebView(shelf), ("{'Action':'pay','Data':{'TokenId':'t1'," + others + "}}").replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shelf.getString(R.string.can_not_support_qq_pay2), ShadowToast.getTextOfLatestToast());

        PackageInfo qq = new PackageInfo();
        qq.packageName = OpenApiFactory.QQ_PACKAGE;
        shadowOf(host.app.getPackageManager()).installPackage(qq);
        ShadowToast.reset();
        PluginRely.invokeJavascriptActionDoCommend(new WebView(shelf), ("{'Action':'pay','Data':{" + others + "}}").replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(messages.isEmpty());

        PluginRely.invokeJavascriptActionDoCommend(new WebView(shelf), ("{'Action':'pay','Data':{'TokenId':'t2'," + others + "}}").replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(631, messages.get(0).what);
    }

    @Test
    public void aShelfBookIsSharedAndReportedAndALocalBookIsRefused() throws Exception {
        BookItem online = addOnlineBook(21, 4);
        BookItem local = new BookItem();
        local.mFile = PATH.getBookDir() + "notes.txt";
        local.mName = "Notes";
        local.mType = 1;
        DBAdapter.getInstance().insertBook(local);
        ActivityBookShelf shelf = shelfInFront();
        WebView page = new WebView(shelf);

        PluginRely.invokeJavascriptActionDoCommend(page, "{\"Action\":\"share\",\"Data\":{\"bookId\":21,\"pos\":\"detail\"}}");
        shadowOf((AlertDialog) host.dialog()).clickOnItem(0);
        await(() -> !server.shares.isEmpty());
        assertEquals("WEIXIN", server.shares.get(0).get("platform"));
        assertEquals("detail", server.shares.get(0).get("pos"));
        assertTrue(server.shares.get(0).get("attr").contains("\"21\""));
        assertEquals("javascript:client_share_status('1')", shadowOf(page).getLastLoadedUrl());

        PluginRely.invokeJavascriptActionDoCommend(page, "{\"Action\":\"share\",\"Data\":{\"bookId\":0,\"pos\":\"shelf\"}}");
        assertEquals(shelf.getString(R.string.share_local_book_tips), ShadowToast.getTextOfLatestToast());
    }
}
