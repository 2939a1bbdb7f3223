/*
 * Drives the app under Robolectric against a local test server whose files Backend.write and
 * writeBytes seed. One test goes from the launcher to the Mine tab and into the theme screen,
 * downloads and applies themes, then reopens the screen with the host pointed at a dead port. The
 * other tests open the scanner, put a generated code in front of it with show, and wait for the
 * screen, dialog or toast that the scan leads to. runUntil, runUntilStarted and runUntilToast all
 * poll for up to 30 s, advancing the app with host.run. setUp starts a server before each test,
 * and the class stops the backend once after all tests.
 */
package com.vellelor.cata.akmh.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.barcode.ui.ResultActivity;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.StandInServer;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static com.vellelor.cata.akmh.online.Backend.writeBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tools that talk to the stand-in server: the theme manager (from the Mine page) and the
 * scanner's routes.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsOnlineTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The returned server is kept for its request counts (hits) and its port, which the
        // dead-host cases restore.
        server = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /**
     * Measuring and laying out at 480x1600 makes the RecyclerView bind its view holders. Without
     * it, findViewHolderForAdapterPosition finds no holder, so every item is assumed to fit in
     * 1600 px.
     */
    private static String[] names(ActivitySkin skin) {
        RecyclerView list = skin.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        String[] names = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.theme_item_name)).getText().toString();
        }
        return names;
    }

    private static void tapTheme(ActivitySkin skin, int position) {
        // Called only for its layout side effect, so the holder at position exists before the
        // click.
        names(skin);
        skin.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Draining the main looper lets the detail fragment appear before the caller reads its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themesFromTheMinePageDownloadAndApply() throws Exception {
        // Two server themes. The screen puts Default in front of them, so the adapter reaches 3
        // items in the order Default, Ocean, Old Paper.
        write("themes.json", "[{'id':7,'name':'Ocean','file':'ocean.skin','version':'2','applyVer':'16000003','category':'Blue','preview':['ocean1.png']},"
                + "{'id':8,'name':'Old Paper','file':'old.skin','applyVer':'15000000'}]");
        writeBytes("files/old.skin", new byte[]{1, 2, 3});
        // 8 << 20 is 8,388,608 bytes, large enough that the download spans many posted messages
        // and a percentage can be seen between them.
        byte[] theme = new byte[8 << 20];
        Arrays.fill(theme, (byte) 7);
        writeBytes("files/ocean.skin", theme);
        // Served so that opening Default's details requests it; the test then waits for exactly
        // one hit on this path.
        writeBytes("theme/default_preview_1.jpg", new byte[]{1});
        host.start(host.launcherIntent());
        // Answers the launch dialog positively so that startup reaches the home screen.
        host.tap(true);
        host.runUntilHome();
        ActivityBookShelf home = (ActivityBookShelf) host.current();
        home.mTabBar.getChildAt(MainTabConfig.TAB_NORMAL_MINE_INDEX).performClick();
        // Idling here lets the Mine tab's views exist before mine_theme_entry is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.mine_theme_entry).performClick();
        // Gives the theme screen time to start, so host.current() is the ActivitySkin.
        host.run(100);
        final ActivitySkin skin = (ActivitySkin) host.current();

        // No skin was recorded: the default is applied. Then the stand-in's list comes.
        assertEquals("Default", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        await(() -> skin.themeAdapter.getItemCount() == 3);
        assertEquals(Arrays.asList("Default", "Ocean", "Old Paper"), Arrays.asList(names(skin)));

        tapTheme(skin, 0);
        // Default's detail page is expected to hold three preview views.
        assertEquals(3, ((ViewGroup) skin.detailFragment.getView().findViewById(R.id.theme_detail_previews)).getChildCount());
        await(() -> server.hits("/theme/default_preview_1.jpg") == 1);
        skin.onBackPressed();
        // Idling lets the detail fragment close before the next tap.
        shadowOf(Looper.getMainLooper()).idle();

        // Position 1 is Ocean, the 8 MiB theme.
        tapTheme(skin, 1);
        final TextView button = (TextView) skin.detailFragment.getView().findViewById(R.id.theme_detail_button);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        final TextView progress = (TextView) skin.detailFragment.getView().findViewById(R.id.theme_detail_progress);
        // The screen's messages one at a time, to see the progress on the way.
        boolean sawProgress = false;
        // Sleeps 2 ms while the queue is empty so the download thread can post. The loop ends when
        // the button reads "Use this theme" or after 30 s; the assertion below then fails if no
        // "Downloading N%" text was ever seen.
        for (long end = System.currentTimeMillis() + 30000; !"Use this theme".equals(button.getText().toString())
                && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            sawProgress |= progress.getText().toString().matches("Downloading \\d+%");
        }
        assertTrue(sawProgress);
        // The second click applies the theme. The config and the button change without the looper
        // being run, since both are checked right after.
        button.performClick();
        assertEquals("Ocean", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        assertEquals("In use", button.getText().toString());
        assertFalse(button.isEnabled());

        // A theme made for older app versions downloads, but is not listed as downloaded.
        skin.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is Old Paper, the entry with the lower applyVer.
        tapTheme(skin, 2);
        final TextView oldButton = (TextView) skin.detailFragment.getView().findViewById(R.id.theme_detail_button);
        oldButton.performClick();
        // Only the button text is awaited here; whether the theme counts as downloaded is checked
        // on the reopened screen.
        await(() -> "Use this theme".equals(oldButton.getText().toString()));

        // Later, with the server down, the downloaded theme still shows.
        skin.finish();
        // Nothing listens on port 1 of the loopback address, so every request fails to connect.
        // The finally block restores the server's port for the tests that follow.
        URL.setHost("127.0.0.1:1");
        try {
            final ActivitySkin again = (ActivitySkin) host.start(new Intent(host.app, ActivitySkin.class));
            // getTextOfLatestToast is null until a toast is shown, hence the check before equals.
            await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals(again.getString(R.string.tip_net_error)));
            // With the network down, the list holds Default and the downloaded Ocean but not Old
            // Paper.
            assertEquals(Arrays.asList("Default", "Ocean"), Arrays.asList(names(again)));
            assertEquals("Ocean", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        } finally {
            URL.setHost("127.0.0.1:" + server.getPort());
        }
    }

    /** The camera sees the code (QR, or EAN-13 for digits). */
    private static void show(String text) throws Exception {
        // Exactly 13 digits give an EAN-13 of 400x120, for example "9780201379624". Anything else
        // gives a 300x300 QR, for example "Shelf 4, row 2".
        BitMatrix code = text.matches("\\d{13}") ? new MultiFormatWriter().encode(text, BarcodeFormat.EAN_13, 400, 120)
                : new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        AppHost.showCode(code);
    }

    /** Runs the app until the condition holds, for 30 s at most, while its threads work. */
    private void runUntil(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each 100 ms step. On timeout the method returns without
        // failing, so callers assert on their own afterwards.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            host.run(100);
        }
    }

    /** The intent of the first screen of the type that the app starts from now on (one started before doesn't count). */
    private Intent runUntilStarted(Class<? extends Activity> type) {
        // Activities started before this call are skipped. This is why the second scan in one test
        // still waits for a new ActivityWeb instead of matching the first.
        int known = host.activities.size();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            host.run(100);
            for (int i = known; i < host.activities.size(); i++) {
                if (type.isInstance(host.activities.get(i))) {
                    return host.activities.get(i).getIntent();
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void runUntilToast(String text) {
        runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Asserted again because runUntil returns quietly on timeout.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProductCodeOpensItsPageAndAnAppLinkCodeOpensItsLink() throws Exception {
        host.startScanner();
        show("9780201379624");
        // A 13-digit product code opens BARCODE_URL followed by the digits.
        assertEquals(URL.BARCODE_URL + "9780201379624", runUntilStarted(ActivityWeb.class).getStringExtra("url"));

        // qr.json maps id 8 to a relative link; the expected page is URL_BASE_PHP followed by that
        // link.
        write("qr.json", "{'8':{'link':'/zybook3/app/app.php?ca=Topic.Index&id=3'}}");
        host.startScanner();
        show(URL.URL_BASE_PHP + "/zybk/api/qr?id=8");
        assertEquals(URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Topic.Index&id=3", runUntilStarted(ActivityWeb.class).getStringExtra("url"));
    }

    @Test
    public void anAppDownloadCodeConfirmedPutsItsBooksOnTheShelf() throws Exception {
        write("books.json", "{'601':{'bookName':'Sea Stories','file':'sea.txt'},'602':{'bookName':'Hill Songs','file':'hill.txt'}}");
        writeBytes("files/sea.txt", "Chapter 1\nThe sea.".getBytes("UTF-8"));
        writeBytes("files/hill.txt", "Chapter 1\nThe hill.".getBytes("UTF-8"));
        // Code id 7 lists both book ids from books.json.
        write("qr.json", "{'7':{'books':['601','602']}}");
        Activity capture = host.startScanner();
        show(URL.URL_BASE_PHP + "/zybk/api/qr?id=7");
        // Waits for the confirmation dialog naming the first book; tap(true) confirms it.
        runUntil(() -> host.dialog() != null && host.texts().toString().contains("Sea Stories"));
        host.tap(true);

        // After the confirmation the scanner activity has result code 10.
        assertEquals(10, shadowOf(capture).getResultCode());
        final String sea = PATH.getBookDir() + "sea.txt";
        final String hill = PATH.getBookDir() + "hill.txt";
        // Waits for both files and for hill's database row; sea's row is then expected to exist
        // too.
        await(() -> FILE.isExist(sea) && FILE.isExist(hill) && DBAdapter.getInstance().queryBook(hill) != null);
        assertNotNull(DBAdapter.getInstance().queryBook(sea));
    }

    @Test
    public void afterAnErrorCodeAnAppCodeWithTheServerDownSaysSoAndScanningGoesOn() throws Exception {
        write("qr.json", "{'9':{'error':'This event is over'}}");
        host.startScanner();
        show(URL.URL_BASE_PHP + "/zybk/api/qr?id=9");
        // The server's error text for id 9 comes back as a toast.
        runUntilToast("This event is over");
        host.run(300);
        URL.setHost("127.0.0.1:1");
        try {
            // The same code with the host unreachable gives the app's network-error toast instead.
            show(URL.URL_BASE_PHP + "/zybk/api/qr?id=9");
            runUntilToast(host.app.getString(R.string.tip_net_error));
        } finally {
            URL.setHost("127.0.0.1:" + server.getPort());
        }
        host.run(300);
        // Text that is neither a link nor a 13-digit code is passed to ResultActivity as the
        // "content" extra.
        show("Shelf 4, row 2");
        assertEquals("Shelf 4, row 2", runUntilStarted(ResultActivity.class).getStringExtra("content"));
    }

    @Test
    public void aWebLinkAsksThenOpensTheBrowser() throws Exception {
        // The device has a browser.
        android.content.pm.ResolveInfo browserApp = new android.content.pm.ResolveInfo();
        browserApp.activityInfo = new android.content.pm.ActivityInfo();
        browserApp.activityInfo.packageName = "org.example.browser";
        browserApp.activityInfo.name = "org.example.browser.Main";
        // Registers an activity for ACTION_VIEW on this address, so the package manager resolves
        // the link to the browser entry.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/story")), browserApp);
        host.startScanner();
        show("https://example.org/story");
        runUntil(() -> host.dialog() != null);
        assertTrue(host.texts().toString().contains("https://example.org/story"));
        host.tap(true);
        // The intent started after the confirmation, checked for its action and address.
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/story", browser.getDataString());
    }

    @Test
    public void refusingTheCameraClosesTheScanner() throws Exception {
        // With grantPermissions false the camera permission is denied; the scanner then shows a
        // dialog, and declining it must finish the scanner activity.
        host.grantPermissions = false;
        Activity capture = host.startScanner();
        runUntil(() -> host.dialog() != null);
        host.tap(false);
        assertTrue(capture.isFinishing());
    }
}
