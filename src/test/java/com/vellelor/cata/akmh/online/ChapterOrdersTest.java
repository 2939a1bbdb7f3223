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
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.ui.fragment.WebFragment;
import jsbridge.JsBridge;

import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.torbedor.iReader.plugin.PluginRely;
import android.net.ConnectivityManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import app.download.epub.ChapDownloadTask;
import app.download.epub.ChapPackDownloadTask;
import app.download.epub.PackFeeRequester;
import app.download.util.BookDirUtil;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import app.download5.BookDownloadInfo;
import app.download5.ReadRecordManager;
import org.json.JSONObject;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.URL;
import app.gift.GiftChapterParams;
import app.gift.GiftChapterUtil;
import app.gift.GiftInfo;
import app.gift.GiftResponse;
import com.vellelor.cata.akmh.R;
import org.robolectric.shadows.ShadowToast;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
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
    /**
     * JUnit builds a new instance for each test method, so every test gets its own AppHost and its
     * own empty messages list.
     */
    private final AppHost host = new AppHost();
    /**
     * Set in setUp; Backend.start hands back the same process-wide server on every call but
     * empties its data folder first, so fixtures never leak between tests.
     */
    private StandInServer server;
    /** The messages that reached the screen in front. */
    private final List<Message> messages = new ArrayList<>();

    /**
     * Runs before each test. Only the first call actually starts a server; later calls reuse it
     * and clear its folder, so each test writes all the fixtures it needs.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * Stops the server after the whole class and clears StandInServer.shared. The next class's
     * start tries Backend.lastPort again, so addresses the app already holds can still reach a
     * server.
     */
    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /** An online book on the shelf whose cached chapter list holds the given count. */
    private static BookItem addOnlineBook(int bookId, int chapters) throws Exception {
        // Builds the database row that the update check reads: type 10 and the book ID. The .epub
        // path under the work dir is only recorded, never created.
        BookItem item = new BookItem();
        item.mFile = PATH.getWorkDir() + "books/" + bookId + ".epub";
        item.mName = "Book " + bookId;
        item.mBookID = bookId;
        item.mType = 10;
        DBAdapter.getInstance().insertBook(item);
        // The cached chapter list holds nothing but totalRecord. Its value is the count the update
        // tests set against the server's count in chapter_counts.json.
        Files.write(new File(PATH.getChapListPathName_New(bookId)).toPath(),
                ("<chapters><totalRecord>" + chapters + "</totalRecord></chapters>").getBytes(StandardCharsets.UTF_8));
        return item;
    }

    /** Records each message that the front screen's handler gets, then lets the screen handle it. */
    private void recordMessages(final ActivityBase screen) {
        // Swaps the screen's handler for one on the main looper whose callback stores a copy of
        // each message and then passes it on. Message.obtain(msg) makes that copy because a
        // Message is recycled after dispatch. This must run before the action under test; messages
        // sent earlier go to the old handler.
        screen.mHandler = new Handler(Looper.getMainLooper(), msg -> {
            messages.add(Message.obtain(msg));
            return screen.handleMessage(msg);
        });
    }

    /**
     * Returns arg1 of the first recorded message with this what, in arrival order. Later
     * duplicates are ignored, and an absent message fails the test instead of yielding a default.
     */
    private int message(int what) {
        for (Message msg : messages) {
            if (msg.what == what) {
                return msg.arg1;
            }
        }
        throw new AssertionError("no message " + what);
    }

    /**
     * Book 11 is cached at 20 chapters and the server says 30; book 12 is at 5 on both sides. Only
     * book 11 should end with mNewChapCount 30 and a visible serial marker on its shelf row.
     */
    @Test
    public void anAlarmTickAfterTheStartGivesAShortBookTheServersNewChapterCount() throws Exception {
        // Keys are book IDs; Backend.write turns the single quotes into JSON double quotes.
        write("chapter_counts.json", "{'11':{'count':30,'name':'The Flood'},'12':{'count':5}}");
        addOnlineBook(11, 20);
        addOnlineBook(12, 5);
        BookShelfFragment shelf = (BookShelfFragment) Backend.startHome(host).getCurrentFragment();
        // Switches the shelf's layout before any rows are read; idling lets the new rows lay out
        // so shelfRow can find titles.
        shelf.layoutToggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, shelfRow(shelf, "Book 11").findViewById(R.id.id_iv_book_serial).getVisibility());
        // Baseline taken after startup, so the await below needs a request beyond any check made
        // while the app started.
        int before = server.hits("/zybk/api/bookshelf/chapterupdate");

        // Fires the next alarm scheduled during startup by sending its PendingIntent directly,
        // instead of advancing the clock.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertNotNull(tick);
        tick.operation.send();
        // Waits for both the request and the stored count, since the database is only written
        // after the answer arrives.
        await(() -> server.hits("/zybk/api/bookshelf/chapterupdate") > before
                && DBAdapter.getInstance().queryBookID(11).mNewChapCount == 30);
        // Book 12's server count equals its cached count, so it gets no new chapters.
        assertEquals(0, DBAdapter.getInstance().queryBookID(12).mNewChapCount);
        // The shelf, still in front, marks the book with new chapters once the check ends.
        await(() -> shelfRow(shelf, "Book 11").findViewById(R.id.id_iv_book_serial).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shelfRow(shelf, "Book 12").findViewById(R.id.id_iv_book_serial).getVisibility());
    }

    /** The shelf list's row of the book with this name. */
    private static View shelfRow(BookShelfFragment shelf, String name) {
        // Scans only the grid's current child views, so a row not laid out is not found; children
        // without a title view are skipped.
        for (int i = 0; i < shelf.shelfGrid.getChildCount(); i++) {
            TextView title = shelf.shelfGrid.getChildAt(i).findViewById(R.id.id_tv_book_name);
            if (title != null && name.equals(title.getText().toString())) {
                return shelf.shelfGrid.getChildAt(i);
            }
        }
        // Fails instead of returning null, so callers can chain findViewById directly on the
        // result.
        throw new AssertionError("no shelf row " + name);
    }

    @Test
    public void theCheckLinkCountsTheNewlyUpdatedBooksAndAnErrorEnvelopeGivesMinusOne() throws Exception {
        write("chapter_counts.json", "{'11':{'count':30},'13':{'count':9}}");
        addOnlineBook(11, 20);
        addOnlineBook(13, 3);
        // Built directly rather than through host, so recordMessages can wrap this activity's
        // handler before the link arrives.
        ActivityController<ActivityBookShelf> controller = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        recordMessages(controller.get());
        controller.newIntent(new Intent(host.app, ActivityBookShelf.class).setData(Uri.parse("local://CheckUpdateOnline")));
        await(() -> !messages.isEmpty());
        assertEquals(2, message(116));
        assertEquals(9, DBAdapter.getInstance().queryBookID(13).mNewChapCount);

        // Cleared so the next await waits for a fresh message and message(116) cannot return the
        // first run's 2.
        messages.clear();
        new File(Backend.dir, "chapter_counts.json").delete();
        controller.newIntent(new Intent(host.app, ActivityBookShelf.class).setData(Uri.parse("local://CheckUpdateOnline")));
        await(() -> !messages.isEmpty());
        assertEquals(-1, message(116));
    }

    /** The app's web screen in front on a page of the app's host, its messages recorded. */
    private WebFragment webPageInFront() {
        ActivityWeb screen = Robolectric.buildActivity(ActivityWeb.class, new Intent(host.app, ActivityWeb.class)
                .putExtra("url", "http://127.0.0.1:" + server.getPort() + "/files/page.html")).setup().get();
        recordMessages(screen);
        // Takes the first fragment of the web screen as its WebFragment.
        return (WebFragment) screen.getSupportFragmentManager().getFragments().get(0);
    }

    /** The page sends the command through its bridge's do_command. */
    private static void command(WebFragment page, String command) {
        ((JsBridge) shadowOf(page.mWebView).getJavascriptInterface("IESJSBridge"))
                .call(("{'func':'do_command','__callback_id':'c1','params':" + command + "}").replace('\'', '"'));
        // Idling runs whatever the bridge call queued on the main looper, so toasts, dialogs and
        // messages exist when this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Three pay commands. With no package named OpenApiFactory.QQ_PACKAGE installed, the
     * can_not_support_qq_pay2 toast shows. After installing it, a command without TokenId shows no
     * toast and sends no message. With TokenId t2, the first recorded message has what 631.
     */
    @Test
    public void aPayCommandStopsAtTheNoQqToastAndOneWithoutTokenSendsNothing() throws Exception {
        WebFragment page = webPageInFront();
        // Others carries the fields shared by all three commands; only the presence or value of
        // TokenId changes.
        String others = "'Others':{'appId':'1001','pubAcc':'','pubAccHint':'','nonce':'n1','bargainorId':'b1',"
                + "'timeStamp':'1700000000','sig':'s1','sigType':'HMAC-SHA1'}";
        command(page, "{'Action':'pay','Data':{'TokenId':'t1'," + others + "}}");
        assertEquals(page.getString(R.string.can_not_support_qq_pay2), ShadowToast.getTextOfLatestToast());

        // A PackageInfo with that name in the shadow package manager counts as installed for the
        // rest of this test.
        PackageInfo qq = new PackageInfo();
        qq.packageName = OpenApiFactory.QQ_PACKAGE;
        shadowOf(host.app.getPackageManager()).installPackage(qq);
        // Reset so that a null latest toast below means this command showed none.
        ShadowToast.reset();
        command(page, "{'Action':'pay','Data':{" + others + "}}");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(messages.isEmpty());

        command(page, "{'Action':'pay','Data':{'TokenId':'t2'," + others + "}}");
        assertEquals(631, messages.get(0).what);
    }

    /**
     * A share with bookId 0 is refused with the share_local_book_tips toast. A share of shelf book
     * 21 from detail opens a chooser; the test clicks item 0 and expects a share report on the
     * server and client_share_status('1') loaded into the page.
     */
    @Test
    public void aShelfBookIsSharedAndReportedAndALocalBookIsRefused() throws Exception {
        BookItem online = addOnlineBook(21, 4);
        BookItem local = new BookItem();
        local.mFile = PATH.getBookDir() + "notes.txt";
        local.mName = "Notes";
        local.mType = 1;
        DBAdapter.getInstance().insertBook(local);
        WebFragment page = webPageInFront();
        command(page, "{'Action':'share','Data':{'bookId':0,'pos':'shelf'}}");
        assertEquals(page.getString(R.string.share_local_book_tips), ShadowToast.getTextOfLatestToast());

        command(page, "{'Action':'share','Data':{'bookId':21,'pos':'detail'}}");
        shadowOf((AlertDialog) host.dialog()).clickOnItem(0);
        // The report reaches the server off the main thread, hence the poll.
        await(() -> !server.shares.isEmpty());
        assertEquals("WEIXIN", server.shares.get(0).get("platform"));
        assertEquals("detail", server.shares.get(0).get("pos"));
        // The attr field carries the book ID as the quoted string "21", not as a bare number.
        assertTrue(server.shares.get(0).get("attr").contains("\"21\""));
        assertEquals("javascript:client_share_status('1')", shadowOf(page.mWebView).getLastLoadedUrl());
    }

    private static final String GIFT = "{'type':0,'inviteTip':'Invite','background':{'backgroundId':'bg7','items':[{'id':5,'authorId':'a9',"
            + "'name':'Al <Li>','url':'files://author.png'}]},'senders':[{'name':'Bo','avatarUrl':'files://gift.png','desc':'sent a rose',"
            + "'backgroundType':2}],'template':{'sendGiftText':'Give'}}";

    @Test
    public void aChaptersEndInTheReaderGetsTheGiftBlockWithDefaultImagesAndTheMissingOnesAreFetched() throws Exception {
        // Keyed by 31, the dc:identifier of the EPUB built below.
        write("chap_gift.json", "{'31':" + GIFT + "}");
        write("gift_backgrounds.json", "{'gift_bg_middle_price_1x':'bg_middle.png','gift_bg_low_price_1x':'bg_low.png'}");
        // Byte sizes 2, 2, 1 and 1 let the final await tell each downloaded file apart from an
        // empty or partial one.
        Backend.writeBytes("files/author.png", new byte[]{1, 2});
        Backend.writeBytes("files/gift.png", new byte[]{3, 4});
        Backend.writeBytes("files/bg_middle.png", new byte[]{5});
        Backend.writeBytes("files/bg_low.png", new byte[]{6});
        String path = PATH.getBookDir() + "gifted.epub";
        new File(path).getParentFile().mkdirs();
        // Minimal EPUB: the container points at content.opf, whose spine lists two chapters of one
        // short paragraph each, so chapter one fits on one page.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
            put(zip, "content.opf", "<package><metadata><dc:title>Gifted</dc:title><dc:identifier>31</dc:identifier></metadata><manifest>"
                    + "<item id=\"c1\" href=\"c1.xhtml\"/><item id=\"c2\" href=\"c2.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "c1.xhtml", "<html><body><p>Chapter One</p></body></html>");
            put(zip, "c2.xhtml", "<html><body><p>Chapter Two</p></body></html>");
        }
        DBAdapter.getInstance().insertBook(new BookItem(path));
        // The background thread waits until the block is built, so that the images are missing then.
        java.util.concurrent.CountDownLatch built = new java.util.concurrent.CountDownLatch(1);
        // Occupies a background executor thread on the latch until built is counted down, after
        // the block has been checked.
        executor.BackgroundExecutor.execute(() -> {
            try {
                built.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        // Started through host with a plain intent, skipping startHome's launcher and privacy
        // dialog.
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        ((BookShelfFragment) home.getCurrentFragment()).shelfGrid.performItemClick(null, 0, 0);
        // Gives the row click time to open the reader screen.
        host.run(500);
        BookBrowserFragment reader = ((Activity_BookBrowser_TXT) host.current()).mFragment;

        // Chapter one's only page is its end: the core asks for its block.
        await(() -> reader.bookHolder.mLayoutCore.chapterPatches.containsKey(0));
        // chapterPatches is keyed by chapter index, so 0 is chapter one.
        JNIChapterPatchItem item = reader.bookHolder.mLayoutCore.chapterPatches.get(0);
        String block = new String(item.content, "UTF-8");
        // The patch takes the author item's id, 5.
        assertEquals("5", item.id);
        assertTrue(block.contains("chap_send_gift_template_gift"));
        // The author name appears HTML-escaped in the block, and the authorId travels as
        // data-author.
        assertTrue(block.contains("Al &lt;Li&gt;") && block.contains(">Bo<") && block.contains(">Give<") && block.contains("data-author=\"a9\""));
        // The avatar is not fetched yet, so the block points at the default gift image, which must
        // exist on disk and be non-empty.
        assertTrue(block.contains("src=\"" + GiftChapterUtil.getDefaultGiftPath() + "\""));
        assertTrue(new File(GiftChapterUtil.getDefaultGiftPath()).length() > 0);
        // The middle-price background path is already named in the block although that file is
        // only fetched later.
        assertTrue(block.contains(GiftChapterUtil.getGiftBackgroundPath(GiftChapterUtil.TYPE_MIDDLE_PRICE)));
        ((ViewGroup) ((ViewGroup) ((ViewGroup) reader.getView()).getChildAt(1)).getChildAt(0)).getChildAt(1).performClick();
        // The page text shows the unescaped name, then the sender, the sender's desc and the Give
        // text, one per line.
        assertEquals("Al <Li>\nBo\nsent a rose\nGive", reader.mPageView.getText().toString());

        // Frees the blocked thread; the missing images are expected to arrive after this.
        built.countDown();
        String avatar = GiftChapterUtil.getCachedFilePath("http://127.0.0.1:" + server.getPort() + "/files/gift.png");
        // Lengths 2, 1 and 1 match the fixture bytes written at the start.
        await(() -> new File(avatar).length() == 2
                && new File(GiftChapterUtil.getGiftBackgroundPath(GiftChapterUtil.TYPE_MIDDLE_PRICE)).length() == 1
                && new File(GiftChapterUtil.getGiftBackgroundPath(GiftChapterUtil.TYPE_LOW_PRICE)).length() == 1);
        assertTrue(new File(GiftChapterUtil.getCachedFilePath("http://127.0.0.1:" + server.getPort() + "/files/author.png")).exists());
    }

    /**
     * One entry per call, written as UTF-8; the zip must be closed before the app reads it, which
     * the caller's try-with-resources does.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    @Test
    public void theTemplateFollowsTheGiftTypeTheSenderTheAuthorsWordsAndTheSubscription() throws Exception {
        // parseGiftJson reads the answer under data, so GIFT is wrapped first.
        GiftResponse response = GiftChapterUtil.parseGiftJson(("{'data':" + GIFT + "}").replace('\'', '"'));
        GiftResponse.GiftResponseItem author = response.data.background.items.get(0);
        GiftChapterParams talk = new GiftChapterParams();
        talk.talkContent = "Thanks for reading";
        talk.chapterId = 4;
        talk.templateName = "CAD4";

        String subscribed = new String(GiftChapterUtil.buildPatchItem("31", new GiftInfo(response, author, null), talk, null, true).content, "UTF-8");
        assertTrue(subscribed.contains("chap_send_gift_and_talk_subscribe_template_1"));
        assertTrue(subscribed.contains("iReaderAuthorTalk://31/4") && subscribed.contains(">bg7<"));
        talk.templateName = "";
        assertTrue(new String(GiftChapterUtil.buildPatchItem("31", new GiftInfo(response, author, response.data.senders.get(0)), talk, null, true).content, "UTF-8")
                .contains("chap_send_gift_and_talk_template_2"));
        talk.talkContent = "";
        assertTrue(new String(GiftChapterUtil.buildPatchItem("31", new GiftInfo(response, author, null), talk, null, true).content, "UTF-8")
                .contains("chap_send_gift_template_empty"));

        // Changes the parsed response in place, so every later build sees type 1.
        response.data.type = 1;
        // With type 1 and no author list set yet, no patch item is built.
        assertNull(GiftChapterUtil.buildPatchItem("31", new GiftInfo(response, author, null), talk, null, false));
        GiftResponse.GiftResponseAuthor voice = new GiftResponse.GiftResponseAuthor();
        voice.duration = 42;
        response.data.authors = java.util.Collections.singletonList(voice);
        // Once an author with duration 42 exists, the audio template is used and shows 42.
        String audio = new String(GiftChapterUtil.buildPatchItem("31", new GiftInfo(response, author, null), talk, null, false).content, "UTF-8");
        assertTrue(audio.contains("chap_send_gift_template_audio\"") && audio.contains(">42<"));
    }

    @Test
    public void orderRecordsSurviveARestartKeepingTheNewestTenAndABrokenStoreIsCleared() throws Exception {
        ReadRecordManager records = new ReadRecordManager();
        // Twelve IDs are added, then 5 again. After reload the list is 3 to 12: the newest ten,
        // with 5 left in its first place. The raw stored string holds no "12" even though 12 comes
        // back.
        for (int id = 1; id <= 12; id++) {
            records.addRecord(id);
        }
        records.addRecord(5);
        records.save();
        assertTrue(!SPHelper.getInstance().getString("ReadRecord", "").contains("12"));

        // Dropping the SPHelper singleton makes the next ReadRecordManager load from storage, as
        // after a restart.
        SPHelper.instance = null;
        ReadRecordManager restarted = new ReadRecordManager();
        assertEquals(java.util.Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 12), restarted.records);
        // Saving under another user name, then reading with an empty one, gives an empty list. The
        // stored value is then the empty string rather than the "x" default, so the key stays
        // present but empty.
        Account.getInstance().userName = "someone-else";
        restarted.save();
        Account.getInstance().userName = "";
        assertTrue(new ReadRecordManager().records.isEmpty());
        assertEquals("", SPHelper.getInstance().getString("ReadRecord", "x"));
    }

    @Test
    public void aBoughtBooksDownloadIsQueuedFromTheAnswerOrTheServersCommandAndANameOutsideTheBookFolderIsRefused() throws Exception {
        BookDownloadInfo info = new BookDownloadInfo();
        // A FileName climbing out with ../ leaves filePath null; the same answer with a plain name
        // is accepted next.
        info.parseDownloadInfo(new JSONObject("{\"Charging\":{},\"DownloadInfo\":{\"FileName\":\"../escape.epub\",\"Type\":2,"
                + "\"FileId\":7,\"DownloadUrl\":\"http://127.0.0.1:" + server.getPort() + "/files/b.epub\"}}"));
        assertNull(info.filePath);
        info.parseDownloadInfo(new JSONObject("{\"Charging\":{},\"DownloadInfo\":{\"FileName\":\"b.epub\",\"Type\":2,"
                + "\"FileId\":7,\"DownloadUrl\":\"http://127.0.0.1:" + server.getPort() + "/files/b.epub\"}}"));
        // Reporting queues a download for the book folder's b.epub and resets type to -1.
        info.reportDownloadStat();
        assertTrue(download.DownloadManager.getInstance().hasTask(PATH.getBookDir() + "b.epub"));
        assertEquals(-1, info.type);

        // Book 51's entry names lake.txt, served from the files folder written next.
        write("books.json", "{'51':{'bookName':'Lake','file':'lake.txt'}}");
        Backend.writeBytes("files/lake.txt", "The lake".getBytes("UTF-8"));
        download.DownloadManager.getInstance().startBookDownload(51, PATH.getBookDir() + "lake.txt", 0, null, "Lake", new java.util.HashMap<>());
        // The database row appears only after the file has arrived, so the contents can be read
        // right after.
        await(() -> DBAdapter.getInstance().queryBook(PATH.getBookDir() + "lake.txt") != null);
        assertEquals("The lake", new String(Files.readAllBytes(new File(PATH.getBookDir() + "lake.txt").toPath()), "UTF-8"));
    }

    /** A serialized EPUB's chapter job, as its pack builds it, and its outcome when it ends. */
    private static Object[] chapterJob(int bookId, int chapterId) {
        DownloadInfo info = new DownloadInfo();
        info.bookId = bookId;
        info.bookName = "River";
        info.chapterId = chapterId;
        info.downloadUrl = "http://127.0.0.1:" + Backend.server.getPort() + "/zybk/api/epub/chapter?bid=" + bookId + "&cid=" + chapterId + "&usr=";
        final Object[] outcome = new Object[2];
        ChapDownloadTask task = new ChapDownloadTask(new BookCatalog(), info);
        task.setListener((done, success, data) -> {
            outcome[0] = success;
            outcome[1] = data;
        });
        task.start();
        return outcome;
    }

    @Test
    public void aSerializedEpubChapterComesWithItsPartsFromTheZipOrOneByOneAndNoNetworkFailsIt() throws Exception {
        // Book 41 has 5 free chapters and resVersion 3; book 43 has 2 free chapters.
        write("epub_books.json", "{'41':{'name':'River','chapters':5,'free':5,'resVersion':3},'43':{'chapters':2,'free':2}}");
        String book = PATH.getSerializedEpubBookDir(41);
        // The first job makes one zip request that leaves River.epub, pubres_3 (not pubres_0), the
        // chapter list and chapter 2 under both chapter paths.
        Object[] first = chapterJob(41, 2);
        await(() -> first[0] != null);
        assertEquals(true, first[0]);
        assertEquals(1, server.hits("/zybk/api/epub/zip"));
        assertTrue(new File(book + "River.epub").exists() && new File(book + "pubres_3").exists() && !new File(book + "pubres_0").exists());
        assertTrue(new File(PATH.getChapListPathName_New(41)).exists());
        assertEquals("chapter 2 of 41", new String(Files.readAllBytes(new File(PATH.getSerializedEpubChapPathName(41, 2)).toPath()), "UTF-8"));
        assertTrue(new File(BookDirUtil.getChapPathName(41, 2)).exists());

        // With pubres_3 and the list deleted, chapter 3 makes no new zip request and no header
        // request, only one pubres request, and both files return.
        new File(book + "pubres_3").delete();
        new File(PATH.getChapListPathName_New(41)).delete();
        Object[] second = chapterJob(41, 3);
        await(() -> second[0] != null);
        assertEquals(true, second[0]);
        assertEquals(1, server.hits("/zybk/api/epub/zip"));
        assertEquals(0, server.hits("/zybk/api/epub/header"));
        assertEquals(1, server.hits("/zybk/api/epub/pubres"));
        assertTrue(new File(book + "pubres_3").exists() && new File(PATH.getChapListPathName_New(41)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the job should fail at once, its data set to
        // HTTP.NET_TYPE_INVALID.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Object[] offline = chapterJob(43, 1);
        assertEquals(false, offline[0]);
        assertEquals("HTTP.NET_TYPE_INVALID", offline[1]);
    }

    @Test
    public void aBoughtPackDownloadsPageByPageWithProgressAndAnUnboughtOneOpensTheFeePage() throws Exception {
        // Both books have one free chapter; reader1 owns chapters 2 to 5 of book 41 and nothing of
        // book 42.
        write("epub_books.json", "{'41':{'name':'River','chapters':5,'free':1},'42':{'name':'Hill','chapters':4,'free':1}}");
        write("purchases.json", "{'reader1':{'41':[2,3,4,5]}}");
        // The user name selects the reader1 entry of purchases.json.
        Account.getInstance().userName = "reader1";
        Robolectric.buildActivity(ActivityBookShelf.class).setup();
        final List<Integer> progress = new ArrayList<>();
        final Object[] outcome = new Object[1];
        ChapPackFeeInfo info = new ChapPackFeeInfo();
        info.bookId = 41;
        info.bookName = "River";
        info.startIndex = 1;
        // Paid pack from startIndex 1. The progress callback records chapterIndex on each call.
        PackFeeRequester.getInstance().requestPack(ChapPackDownloadTask.MODE_PAID, URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + 41), info,
                (task, success, data) -> outcome[0] = success, (p, complete) -> progress.add(p.chapterIndex));
        await(() -> outcome[0] != null);
        assertEquals(true, outcome[0]);
        // Two pack requests. Progress should run 2, 3, 4, 5 and then 6 twice, and chapters 1 to 5
        // must exist under both chapter paths.
        assertEquals(2, server.hits("/zybk/api/epub/pack"));
        assertEquals(java.util.Arrays.asList(2, 3, 4, 5, 6, 6), progress);
        for (int chapter = 1; chapter <= 5; chapter++) {
            assertTrue(new File(PATH.getSerializedEpubChapPathName(41, chapter)).exists() && new File(BookDirUtil.getChapPathName(41, chapter)).exists());
        }

        // Cleared so the next started activity seen is the one this refusal opens.
        shadowOf(host.app).clearNextStartedActivities();
        info = new ChapPackFeeInfo();
        info.bookId = 42;
        info.bookName = "Hill";
        info.startIndex = 1;
        final Object[] refused = new Object[2];
        PackFeeRequester.getInstance().requestPack(ChapPackDownloadTask.MODE_PAID, URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + 42), info,
                (task, success, data) -> { refused[0] = success; refused[1] = data; }, null);
        await(() -> refused[0] != null);
        assertEquals(false, refused[0]);
        // The refusal's data holds the fee address with ca=Pack.Fee&bid=42, and an activity whose
        // intent contains Pack.Fee is started.
        assertTrue(String.valueOf(refused[1]).contains("ca=Pack.Fee&bid=42"));
        assertTrue(shadowOf(host.app).getNextStartedActivity().toUri(0).contains("Pack.Fee"));
        // The pack counter stays at 2, so the unbought book adds no pack request and writes no
        // chapter file.
        assertEquals(2, server.hits("/zybk/api/epub/pack"));
        assertTrue(!new File(PATH.getSerializedEpubChapPathName(42, 1)).exists());
    }
}
