/*
 * Tests the splash ad path against a local server. setUp serves a 48 by 80 PNG, writeAds or
 * Backend.write puts the ad list in ads.json, and firstStart runs a new user's first launch until
 * the shelf shows and the image is cached. Each nextStart then launches WelcomeActivity again to
 * check whether it shows the cached image, which reports reach adReports, and where the start
 * goes. Other tests call the ad module directly: candidate choice from an AdPool, the choice
 * dialog, the single toast, and DfpManager's fingerprint rules.
 */
package com.vellelor.cata.akmh;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.vellelor.cata.akmh.online.Backend;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReader.ui.activity.WelcomeAdView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import ad.ChoiceDialog;
import ad.ToastUtil;
import ad.delivery.AdPool;
import adcache.AdCacheManager;
import ad.dfp.DfpCallback;
import ad.dfp.DfpManager;
import server.StandInServer;
import util.CacheFileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash ad from the ad list that the stand-in serves, its reports and gates; the ad module's
 * dialog and toast; the device fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // A plain 48 by 80 image; the first test reads its width of 48 back to confirm that the
        // shown bitmap is this file.
        BufferedImage image = new BufferedImage(48, 80, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Backend.writeBytes("files/splash.png", png.toByteArray());
    }

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    /** A group at the splash placement, shown for 2 s, with its image, page and reports. */
    private static String group(String id, int stateCode, int dayTimes, String lastDay, int order) {
        // Single quotes keep the literal readable, and the candidate test swaps them for double
        // quotes before AdPool.fromJson. pos_id 6 is the placement asked for, the show time is
        // 2000 ms, the lifecycle runs from 2020-01-01 to lastDay, the daily window covers the
        // whole day, daytimes caps the shows per day, and the chance is 100.
        return "{'id':'" + id + "','state':{'code':" + stateCode + "},'template':{'id':1,'showtime':2000},"
                + "'creative':[{'type':0,'url':'/files/splash.png'}],"
                + "'placements':[{'pos_id':6,'action':{'action_type':1,'data':'/zyad/page/" + id + "',"
                + "'show_report_url':'/zyad/report/show?id=" + id + "','click_report_url':'/zyad/report/click?id=" + id + "'},"
                + "'schedul':{'lifecycle':[{'sday':'2020-01-01','eday':'" + lastDay + "'}],"
                + "'daily':[{'stime':'0:00','etime':'23:59'}],'daytimes':" + dayTimes + "},"
                + "'decision':{'push_type':1,'order':" + order + ",'chance':100}}]}";
    }

    private void writeAds(int stateCode, int dayTimes) throws Exception {
        // One group, g1, that runs until 2099-12-31 with order 1; only its state code and daily
        // cap vary between tests.
        Backend.write("ads.json", "[" + group("g1", stateCode, dayTimes, "2099-12-31", 1) + "]");
    }

    private File creative() {
        // The cache file for the image's full URL on the server's port; firstStart waits until it
        // exists.
        return CacheFileHelper.getCacheFile("http://127.0.0.1:" + server.getPort() + "/files/splash.png", 0);
    }

    /** A new user's first start: agrees, reaches the shelf (the ads are fetched meanwhile), leaves. */
    private void firstStart() throws Exception {
        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        assertTrue(host.current() instanceof ActivityBookShelf);
        // Waiting for the cached image means the next start has its creative ready.
        Backend.await(() -> creative().isFile());
        // the user leaves the app: its screens close
        for (ActivityController<? extends Activity> controller : host.controllers) {
            // Only screens still open are finished, each driven through pause, stop and destroy,
            // so no screen of the first start stays live for the next.
            if (!controller.get().isFinishing()) {
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
    }

    private WelcomeActivity nextStart() {
        // The launcher activity is expected to be WelcomeActivity; the cast fails otherwise.
        return (WelcomeActivity) host.start(host.launcherIntent());
    }

    private static boolean showsAd(WelcomeActivity welcome) {
        // An ad counts as shown when the splash view's background is a bitmap, the decoded cached
        // image.
        return ((View) welcome.splashView).getBackground() instanceof BitmapDrawable;
    }

    private List<String> reports() {
        List<String> paths = new ArrayList<>();
        for (Map<String, String> report : server.adReports) {
            paths.add(report.get("path"));
        }
        return paths;
    }

    @Test
    public void nextStartShowsTheFetchedImageReportsItAndOpensTheShelfAfterItsTime() throws Exception {
        writeAds(0, 3);
        firstStart();

        WelcomeActivity welcome = nextStart();
        assertTrue(welcome.splashView instanceof WelcomeAdView);
        assertTrue(showsAd(welcome));
        assertEquals(48, ((BitmapDrawable) ((View) welcome.splashView).getBackground()).getBitmap().getWidth());
        // At 500 ms, well inside the 2000 ms show time, the show report must have reached the
        // server while the welcome screen is still open.
        host.run(500);
        host.runServices();
        Backend.await(() -> server.adReports.size() == 1);
        Map<String, String> show = server.adReports.get(0);
        assertEquals("/zyad/report/show", show.get("path"));
        assertEquals("g1", show.get("id"));
        assertEquals("Android", show.get("OS"));
        // The timestamp must lie within a minute of now, and the user agent must not be empty.
        assertTrue(Math.abs(Long.parseLong(show.get("TS")) - System.currentTimeMillis()) < 60000);
        assertFalse(show.get("UA").isEmpty());
        assertFalse("held for the ad's time", welcome.isFinishing());

        // 3000 ms more brings the total past the show time, so the start moves on to the shelf.
        host.run(3000);
        assertTrue(host.current() instanceof ActivityBookShelf);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theDailyCapStopsTheAdAndTheStartGoesStraightOn() throws Exception {
        writeAds(0, 1);
        firstStart();
        assertTrue(showsAd(nextStart()));
        host.run(3500);
        host.runServices();

        // With daytimes 1, the second start used the day's single show, so the third shows no ad,
        // closes within 1.5 s and leaves only the one report on the server.
        WelcomeActivity third = nextStart();
        assertFalse(showsAd(third));
        host.run(1500);
        host.runServices();
        assertTrue(third.isFinishing());
        Backend.await(() -> reports().size() == 1);
    }

    /** A daily window from 12:00 to 11:59 runs past midnight, so it covers every time of day. */
    @Test
    public void aDailyWindowOverMidnightShowsTheAd() throws Exception {
        Backend.write("ads.json", "[" + group("g1", 0, 3, "2099-12-31", 1)
                .replace("'stime':'0:00','etime':'23:59'", "'stime':'12:00','etime':'11:59'") + "]");
        firstStart();
        assertTrue(showsAd(nextStart()));
    }

    @Test
    public void aGroupNotInStateZeroShowsNothing() throws Exception {
        // State code 1 instead of 0 is enough to show no ad, and the start still reaches the shelf
        // within 1.5 s.
        writeAds(1, 3);
        firstStart();

        WelcomeActivity welcome = nextStart();
        assertFalse(showsAd(welcome));
        host.run(1500);
        assertTrue(welcome.isFinishing());
        assertTrue(host.current() instanceof ActivityBookShelf);
    }

    @Test
    public void aCreativeGoneFromTheCacheDoesNotHoldTheStart() throws Exception {
        writeAds(0, 3);
        firstStart();
        assertTrue(creative().delete());
        // The server's copy is removed too, so the image cannot be fetched again; the start must
        // go on without showing the ad or reporting.
        new File(Backend.dir, "files/splash.png").delete();

        WelcomeActivity welcome = nextStart();
        assertFalse(showsAd(welcome));
        host.run(1500);
        host.runServices();
        assertTrue(welcome.isFinishing());
        assertTrue(reports().isEmpty());
    }

    @Test
    public void tappingTheAdReportsItOpensItsPageAndBackOpensTheShelf() throws Exception {
        writeAds(0, 3);
        firstStart();
        WelcomeActivity welcome = nextStart();
        // 200 ms in, inside the show time, so the tap lands while the ad is shown.
        host.run(200);

        ((View) welcome.splashView).performClick();
        host.run(3000);
        host.runServices();
        Backend.await(() -> reports().contains("/zyad/report/click"));
        Activity web = host.current();
        assertTrue(web instanceof ActivityWeb);
        // The page URL is the action's data path resolved against the server's address.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/zyad/page/g1", web.getIntent().getStringExtra("url"));
        assertTrue("the start waits for the page", welcome.splashView.isClickedAdv());

        // Back from the page must open the shelf, with fromActivityWeb set on its intent.
        host.back();
        host.run(500);
        assertTrue(host.current() instanceof ActivityBookShelf);
        assertTrue(host.current().getIntent().getBooleanExtra("fromActivityWeb", false));
    }

    @Test
    public void onlyGroupsInTheirLifecycleAreCandidatesAndTheLowestOrderWins() {
        AdCacheManager manager = AdCacheManager.getInstance();
        // The pool is set directly, with no server involved. "ended" is past its lifecycle end of
        // 2021-01-01, so "first" with order 1 must win over "second" with order 2, the same way on
        // each of the ten calls.
        manager.pool = AdPool.fromJson(("{'code':0,'body':{'data':[" + group("ended", 0, 0, "2021-01-01", 1) + ","
                + group("second", 0, 0, "2099-12-31", 2) + "," + group("first", 0, 0, "2099-12-31", 1) + "]}}").replace('\'', '"'));
        for (int i = 0; i < 10; i++) {
            assertEquals("first", manager.getCandidate("6").getGroup().getId());
        }
        // No group has placement 7.
        assertNull(manager.getCandidate("7"));
        // A pool holding only the ended group gives no candidate.
        manager.pool = AdPool.fromJson(("{'code':0,'body':{'data':[" + group("ended", 0, 0, "2021-01-01", 1) + "]}}").replace('\'', '"'));
        assertNull(manager.getCandidate("6"));
    }

    @Test
    public void theChoiceDialogShowsItsOptionsOnceAndGivesTheTappedId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChoiceDialog dialog = new ChoiceDialog(activity);
        dialog.setTitle("Title");
        dialog.setMessage("Message");
        // Item ids 7, 8 and 9 carry the labels Yes, an empty one, and No.
        dialog.setItems(new int[] {7, 8, 9}, new String[] {"Yes", "", "No"});
        AtomicInteger chosen = new AtomicInteger();
        dialog.setClickListener((DialogInterface d, int which) -> chosen.set(which));
        dialog.show();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        // Showing twice still gives a single set of views. With the empty label, only two item
        // views exist, so No sits at index 1, and its tap reports its id, 9, not its position.
        assertEquals(3, dialog.rootLayout.getChildCount());
        assertEquals(2, dialog.itemsLayout.getChildCount());
        assertEquals("Title", dialog.titleView.getText().toString());
        assertEquals("Message", dialog.messageView.getText().toString());
        TextView no = (TextView) dialog.itemsLayout.getChildAt(1);
        assertEquals("No", no.getText().toString());
        no.performClick();
        assertEquals(9, chosen.get());
    }

    @Test
    public void theToastIsOneToastWithTheLastText() {
        // Cleared so that the first message creates a new toast.
        ToastUtil.currentToast = null;
        ToastUtil.showMessage("first", host.app);
        Toast toast = ToastUtil.currentToast;
        ToastUtil.showMessage("second", host.app);
        shadowOf(Looper.getMainLooper()).idle();

        // The second message reuses the same Toast and replaces its text, and that toast is the
        // latest one shown.
        assertSame(toast, ToastUtil.currentToast);
        assertEquals("second", ((TextView) toast.getView()).getText().toString());
        assertSame(toast, ShadowToast.getLatestToast());
    }

    @Test
    public void theStartMakesTheFingerprintAndItsRulesHold() throws Exception {
        writeAds(0, 3);
        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        Backend.await(() -> DfpManager.getInstance().getDfpId(host.app, "", false) != null);
        // The id created during the start is 64 characters long.
        assertEquals(64, DfpManager.getInstance().getDfpId(host.app, "", false).length());

        AtomicReference<Integer> failure = new AtomicReference<>();
        // With null as the first argument, the request must fail with code -3.
        DfpManager.getInstance().startRequest(null, false, new DfpCallback() {
            @Override
            public void onSuccess(String dfp, String token) {
            }

            @Override
            public void onFailure(int errorCode, String message) {
                failure.set(errorCode);
            }
        });
        Backend.await(() -> failure.get() != null);
        assertEquals(-3, (int) failure.get());

        // "DFP" followed by 61 'a' characters makes a 64-character key, which is accepted; one
        // character more (65) or the prefix "KEY" in place of "DFP" is refused.
        String key = "DFP" + new String(new char[61]).replace('\0', 'a');
        assertTrue(DfpManager.getInstance().storeDfpKey(host.app, key));
        assertFalse(DfpManager.getInstance().storeDfpKey(host.app, key + "a"));
        assertFalse(DfpManager.getInstance().storeDfpKey(host.app, "KEY" + key.substring(3)));
    }
}
