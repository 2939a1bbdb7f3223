/*
 * Drives ad APK downloads end to end against the local test server. Each test serves random bytes
 * through Backend, registers an Ad with startDownload, then repeats click, a resumeTask call, to
 * start, pause, resume or install. It then polls with Backend.await on what Heard records, on the
 * download record's status and byte count, and on the server's request log. startApp gives every
 * test a reset, freshly launched app and a new folder, and fetches buttons only after the app's
 * start has built it. Results are checked from the saved file's bytes, the started intents, the
 * open activities and the latest dialog.
 */
package com.vellelor.cata.akmh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ss.android.downloadlib.addownload.compliance.c;
import com.ss.android.socialbase.appdownloader.view.JumpUnknownSourceActivity;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.vellelor.cata.akmh.online.Backend;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.AdSettingsBuilder;
import app.ad.DefaultDownloadListener;
import app.ad.DownloadListener;
import app.ad.DownloadStatusCallback;
import app.download.device.DeviceInfo;
import app.download.event.DownloadRecord;
import app.download.handler.DownloadManager;
import app.download.ui.AppContext;
import app.download.ui.AppModel;
import app.download2.DownloadManagerProxy;
import app.download4.AppDownloadManager;
import download.DownloadStarter;
import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An ad's download button as the ad module drives it through app.download.handler.DownloadManager
 * (which the app's start builds and configures): clicks start, pause and resume the APK, its
 * notification follows it, a click on the finished APK installs it, and an ad that asks for it
 * first shows the app info dialog; a failed download (no network with no_net_opt, a missing file)
 * reaches the callback, pauses and resumes at once leave the APK whole, and a finished APK that
 * may not be installed yet asks once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DownloadReset.NewProcess.class)
public class AdButtonTest {
    private final AppHost host = new AppHost();
    private StandInServer server;
    private File folder;
    /**
     * The app's DownloadManager; every registration and click of these tests goes through it.
     */
    private DownloadManager buttons;

    @Before
    public void startApp() throws Exception {
        DownloadReset.resetAppDownloads();
        server = Backend.start();
        // A new temporary folder per test keeps saved APKs apart, which the no-URL test relies on
        // when it expects an empty folder.
        folder = Files.createTempDirectory("ads").toFile();
        host.start(host.launcherIntent());
        host.tap(true);
        host.run(2000);
        // The launch, the agreeing tap and two seconds of running must have completed the app's
        // download start-up before anything else is set up.
        assertTrue(DownloadStarter.inited);
        AppDownloadManager.getInstance().init(host.app, "reader", null, null, null);
        // The manager and the permission checker are polled for rather than read once, since the
        // test goes on only when both are non-null.
        Backend.await(() -> DownloadManager.getInstance(host.app) != null && AppContext.getPermissionChecker() != null);
        buttons = DownloadManager.getInstance(host.app);
    }

    @AfterClass
    public static void stopServer() {
        // DeviceInfo's limit is static and shared by all tests; restoring it here still happens
        // when a test fails before raising it again itself.
        DeviceInfo.speedLimitBytes = Long.MAX_VALUE / 2;
        Backend.stop();
    }

    /** The ad as the ad module hands it in. */
    static class Ad implements AdModel {
        /**
         * The id derives every other identity of the ad: id 11 gives key "ad-11", package
         * com.example.game11, title "Game 11" and file game11.apk, which the tests look for in
         * folder.
         */
        final long id;
        final String url;
        String savePath;
        /**
         * Null unless a test sets it, as the no-network test does with no_net_opt.
         */
        JSONObject extra;

        Ad(long id, String url, String savePath) {
            this.id = id;
            this.url = url;
            this.savePath = savePath;
        }

        public long getId() { return id; }
        public String getKey() { return "ad-" + id; }
        public boolean isAd() { return true; }
        public String getLogExtra() { return "{}"; }
        public String getDownloadUrl() { return url; }
        public List<String> getBackupUrls() { return Collections.emptyList(); }
        public String getPackageName() { return "com.example.game" + id; }
        public String getFileName() { return "game" + id + ".apk"; }
        public String getSavePath() { return savePath; }
        public void setFilePath(String filePath) { savePath = filePath; }
        public String getTitle() { return "Game " + id; }
        public String getMimeType() { return null; }
        public String getContentType() { return null; }
        public String getUserAgent() { return null; }
        public Map<String, String> getHeaders() { return null; }
        public JSONObject getExtra() { return extra; }
        public String getTag() { return "ad"; }
        public String getSource() { return "feed"; }
        public int getDownloadType() { return 0; }
        public int getAdType() { return 0; }
        public int getPriority() { return 0; }
        public int getVersionCode() { return 1; }
        public String getVersionName() { return "1.0"; }
        public long getDelayMillis() { return 0; }
        public int getDownloadScene() { return 0; }
        public boolean isEnabled() { return true; }
        public boolean isIgnoreSize() { return false; }
        public boolean isWifiOnly() { return false; }
        public boolean isAutoOpen() { return false; }
        public boolean isForceDownload() { return false; }
        public boolean isForceSilent() { return false; }
        public boolean isCheckNetwork() { return true; }
        public boolean isOverwrite() { return false; }
        public boolean isPauseReserveEnabled() { return false; }
        public QuickAppModel getQuickAppModel() { return null; }
    }

    /** What the button's callback hears, in order. */
    static class Heard extends app.callback.NoOpDownloadListener implements DownloadStatusCallback {
        /**
         * Synchronized so that adds from the callbacks and the test's contains checks don't race
         * if the callbacks come from another thread; the order is kept, so index 0 is the first
         * event heard.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void onStart(AdModel model, DownloadListener listener) { events.add("start"); }
        public void onProgress(DownloadRecord record, int progress) {
            events.add("progress");
            // A progress report beyond the file, such as 16000001 of 16000000 bytes or a percent
            // above 100, adds an extra event starting "past the total", which the pause-and-resume
            // test requires never to appear.
            if (record.bytes > record.totalBytes || progress > 100) {
                events.add("past the total: " + record.bytes + "/" + record.totalBytes);
            }
        }
        public void onPaused(DownloadRecord record, int progress) { events.add("paused"); }
        public void onError(DownloadRecord record) { events.add("error"); }
        public void onSuccess(DownloadRecord record) { events.add("success"); }

        /**
         * Matches whole event names only; "past the total: …" entries are found by prefix
         * elsewhere.
         */
        boolean heard(String event) {
            return events.contains(event);
        }
    }

    private Ad ad(long id, String name, byte[] data) throws Exception {
        // Publishes data on the server under files/<name> and points the ad there, so name
        // game11.apk is fetched from /files/game11.apk on the server's port.
        Backend.writeBytes("files/" + name, data);
        return new Ad(id, "http://127.0.0.1:" + server.getPort() + "/files/" + name, folder.getAbsolutePath());
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes a given size give the same bytes on every run, while sizes
        // one apart, as in the ten-round test, give different content.
        new Random(size).nextBytes(data);
        return data;
    }

    private DownloadListener events(boolean compliance) {
        // Builds the download config handed to each click: customPath is always true, and
        // complianceCheck is true only when showCompliance asks for the app info dialog.
        DefaultDownloadListener config = new DefaultDownloadListener();
        config.customPath = true;
        config.complianceCheck = compliance;
        return config;
    }

    /** A click on the button, as the ad module makes it. */
    private void click(Ad ad, AdSettings settings, DownloadListener config) {
        // The same call is the click whatever state the download is in; the tests use it to start,
        // then pause, resume, or install a finished APK.
        buttons.resumeTask(ad.getKey(), ad.getId(), 2, settings, config);
    }

    private DownloadInfo record(Ad ad) {
        // Looked up by download URL and file name, so it is null before a record exists; status
        // and downloaded turn that into 0.
        return DownloadManagerProxy.getInstance(host.app).getDownloadInfoByName(ad.url, ad.getFileName());
    }

    private int status(Ad ad) {
        DownloadInfo info = record(ad);
        // The o0000OO0 value is what the tests compare with 4, -2, -1 and -3.
        return info == null ? 0 : info.o0000OO0();
    }

    private long downloaded(Ad ad) {
        DownloadInfo info = record(ad);
        return info == null ? 0 : info.Oooo0oO();
    }

    @Test
    public void clicksStartPauseAndResumeTheAdsApk() throws Exception {
        // The lowered limit and short check interval stay in effect until the resume click below
        // raises the limit again.
        DeviceInfo.speedLimitBytes = 150 * 1000;
        DeviceInfo.speedCheckIntervalMs = 100;
        // The download's reader does not reach the speed limit above, so the APK runs at the
        // machine's speed: it is big enough that the pause click lands before it ends under load.
        byte[] data = bytes(16 * 1000 * 1000);
        Ad ad = ad(11, "game11.apk", data);
        Heard heard = new Heard();
        AdSettings settings = new AdSettingsBuilder.Builder().build();
        DownloadListener config = events(false);
        buttons.startDownload(host.app, 1, heard, ad);

        click(ad, settings, config);
        // Waiting for a positive byte count as well as progress makes sure the pause below lands
        // on a download that has written data.
        Backend.await(() -> heard.heard("progress") && status(ad) == 4 && downloaded(ad) > 0);
        assertEquals("start", heard.events.get(0));

        click(ad, settings, config);
        Backend.await(() -> heard.heard("paused") && status(ad) == -2);
        // Bytes saved at the pause must fall short of the file, which shows the pause took effect
        // before the end.
        long pausedAt = downloaded(ad);
        assertTrue(pausedAt < data.length);
        // Range requests made so far are counted so that the final check looks only at the
        // requests of the resume.
        int requestsBefore = server.ranges("game11.apk").size();

        DeviceInfo.speedLimitBytes = Long.MAX_VALUE / 2;
        click(ad, settings, config);
        Backend.await(() -> heard.heard("success"));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, ad.getFileName()).toPath()));
        // The slice holds only the requests made after the pause. The resume passes if there is at
        // least one, none is "all" and none starts at byte 0, so a resume that starts the file
        // over fails.
        List<String> resumed = server.ranges("game11.apk").subList(requestsBefore, server.ranges("game11.apk").size());
        assertFalse("resumed from where it paused: " + resumed, resumed.isEmpty() || resumed.contains("all")
                || resumed.stream().anyMatch(r -> r.startsWith("0-")));
    }

    @Test
    public void withNoNetOptAndNoNetworkTheAdsDownloadFailsWith1049AndTheNetworkComingBackFetchesItAndAnEarlierFailedOne() throws Exception {
        // An APK that the server lacked fails first; it is listed among the failed downloads too.
        Ad gone = new Ad(22, "http://127.0.0.1:" + server.getPort() + "/files/gone22.apk", folder.getAbsolutePath());
        Heard goneHeard = new Heard();
        buttons.startDownload(host.app, 1, goneHeard, gone);
        click(gone, new AdSettingsBuilder.Builder().build(), events(false));
        // The missing APK has to reach status -1 with an error before the network goes down, so it
        // is already a failed download when the network returns.
        Backend.await(() -> goneHeard.heard("error") && status(gone) == -1);
        // Granted so the app can read the network state that is swapped next.
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected info is kept so that it can be put back later.
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        byte[] data = bytes(90 * 1000);
        Ad ad = ad(18, "game18.apk", data);
        // With no_net_opt 1 in the ad's extra and a disconnected Wi-Fi network active, the click
        // must fail with code 1049 without reaching the server.
        ad.extra = new JSONObject().put("no_net_opt", 1);
        Heard heard = new Heard();
        AdSettings settings = new AdSettingsBuilder.Builder().build();
        buttons.startDownload(host.app, 1, heard, ad);
        click(ad, settings, events(false));
        Backend.await(() -> heard.heard("error"));
        assertEquals("start", heard.events.get(0));
        // After the first "start", every event must be "error": no progress, pause or success.
        assertTrue("only the error: " + heard.events, heard.events.stream().skip(1).allMatch("error"::equals));
        assertEquals(-1, status(ad));
        assertEquals(1049, record(ad).OooooOo().getErrorCode());
        // Zero range requests and zero HEAD requests for game18.apk prove that the failure came
        // before any contact with the server.
        assertEquals("no request", 0, server.ranges("game18.apk").size() + server.heads("game18.apk"));

        // The network's return restarts both failed downloads: the missing APK is asked for again
        // and fails again before the notification service (the second receiver) hears the change.
        int asked = server.missing.get("gone22.apk");
        // The missing file's request count was read before the network returns, so the wait below
        // can see a new request; clearing goneHeard drops its earlier error so only a new one
        // counts.
        goneHeard.events.clear();
        shadowOf(connectivity).setActiveNetworkInfo(up);
        // Putting the info back does not by itself tell the app; the CONNECTIVITY_ACTION broadcast
        // does.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backend.await(() -> server.missing.get("gone22.apk") > asked && goneHeard.heard("error"));
        // Each poll runs the started services again, and the game's download is only expected to
        // succeed once they have run.
        Backend.await(() -> {
            host.runServices();
            return heard.heard("success");
        });
        assertArrayEquals(data, Files.readAllBytes(new File(folder, ad.getFileName()).toPath()));
    }

    @Test
    public void aDownloadTheServerDoesNotHaveIsHeardAsAnError() throws Exception {
        Ad ad = new Ad(19, "http://127.0.0.1:" + server.getPort() + "/files/gone19.apk", folder.getAbsolutePath());
        Heard heard = new Heard();
        buttons.startDownload(host.app, 1, heard, ad);
        click(ad, new AdSettingsBuilder.Builder().build(), events(false));
        Backend.await(() -> heard.heard("error"));
        assertEquals("start", heard.events.get(0));
        // A missing file must end only in the error, never in a pause or a success.
        assertFalse(heard.events.toString(), heard.heard("paused") || heard.heard("success"));
        assertEquals(-1, status(ad));
        // The code is 1002 here, against 1049 for the no-network case.
        assertEquals(1002, record(ad).OooooOo().getErrorCode());
    }

    @Test
    public void pausedAndResumedAtOnceTenTimesEachApkEndsWholeAndItsProgressStaysWithinItsSize() throws Exception {
        AdSettings settings = new AdSettingsBuilder.Builder().build();
        DownloadListener config = events(false);
        // Each round uses a new ad (ids 30 to 39) and a new file, so no round finds a record left
        // by another.
        for (int i = 0; i < 10; i++) {
            // The reader does not reach the speed limit: the APK is big enough that the clicks
            // land before it ends.
            byte[] data = bytes(16 * 1000 * 1000 + i);
            Ad ad = ad(30 + i, "game" + (30 + i) + ".apk", data);
            Heard heard = new Heard();
            buttons.startDownload(host.app, 1, heard, ad);
            click(ad, settings, config);
            // The clicks below need a download that is running and has written data.
            Backend.await(() -> status(ad) == 4 && downloaded(ad) > 0);
            // Two clicks with no wait between them: the first pauses, the second resumes at once.
            click(ad, settings, config);
            click(ad, settings, config);
            String round = "round " + i + ": ";
            // A timeout is rethrown with the round, the events heard, the status and the byte
            // count, so a failure shows where that round's download stopped.
            try {
                Backend.await(() -> heard.heard("success"));
            } catch (AssertionError e) {
                throw new AssertionError(round + heard.events + ", status " + status(ad) + ", " + downloaded(ad) + " bytes", e);
            }
            assertArrayEquals(round, data, Files.readAllBytes(new File(folder, ad.getFileName()).toPath()));
            // The check in Heard must never have fired in this round.
            assertFalse(round + heard.events, heard.events.stream().anyMatch(e -> e.startsWith("past the total")));
        }
    }

    private List<Integer> notices(int id, String action) {
        // Drains every service intent started so far. Only those with the given action and
        // download id add their status extra, 0 when missing, in start order; the drained intents
        // are gone, so a later call sees only newer ones.
        List<Integer> statuses = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(host.app).getNextStartedService()) != null) {
            if (action.equals(service.getAction()) && service.getIntExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA_ID", 0) == id) {
                statuses.add(service.getIntExtra("DOWNLOAD_NOTIFICATION_EXTRA_STATUS", 0));
            }
        }
        return statuses;
    }

    @Test
    public void theDownloadsNotificationFollowsItAndACancelRemovesIt() throws Exception {
        // The reader does not reach the speed limit (as above), and a progress notice shows the
        // status that the download has when the main thread takes it: the APK is big enough that
        // some progress is taken before it ends.
        Ad ad = ad(13, "game13.apk", bytes(16 * 1000 * 1000));
        Heard heard = new Heard();
        buttons.startDownload(host.app, 1, heard, ad);
        // Taken just before the click; the elapsed whole seconds bound how many progress notices
        // are allowed.
        long started = System.currentTimeMillis();
        click(ad, new AdSettingsBuilder.Builder().build(), events(false));
        Backend.await(() -> heard.heard("success"));
        long seconds = (System.currentTimeMillis() - started) / 1000;
        // The o00Ooo value is the id that notices matches in each intent's id extra.
        int id = DownloadManagerProxy.getInstance(host.app).getDownloadInfoByName(ad.url, ad.getFileName()).o00Ooo();

        List<Integer> statuses = notices(id, "android.ss.intent.action.DOWNLOAD_NOTIFICATION_NOTIFY");
        long progress = statuses.stream().filter(s -> s == 4).count();
        assertTrue("progress shown: " + statuses, progress > 0);
        // At most one progress notice per second started: a download of 3.7 s gives 3 after
        // integer division, allowing 4 notices.
        assertTrue("at most once a second: " + statuses + " in " + seconds + " s", progress <= seconds + 1);
        // The last notice must carry status -3, the status the install tests wait for after
        // success.
        assertEquals(Integer.valueOf(-3), statuses.get(statuses.size() - 1));

        // The finished download still has a task in NotifyManager under the same id.
        assertNotNull(download.notify.NotifyManager.getInstance().getTask(id));
        // After setTaskWifiOnly with false, the task is expected to go; each poll runs the
        // services first, since the removal is only checked after them.
        buttons.setTaskWifiOnly(ad.getKey(), false);
        Backend.await(() -> {
            host.runServices();
            return download.notify.NotifyManager.getInstance().getTask(id) == null;
        });
    }

    private Intent nextActivity(String action) {
        // Idling the main looper first records any start posted there before the intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each non-matching intent is consumed and lost; null comes back when none matches.
        while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aClickOnTheFinishedApkInstallsIt() throws Exception {
        // Installs from unknown sources are allowed here, so the click leads straight to the
        // installer intent.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        Ad ad = ad(14, "game14.apk", bytes(80 * 1000));
        Heard heard = new Heard();
        AdSettings settings = new AdSettingsBuilder.Builder().build();
        buttons.startDownload(host.app, 1, heard, ad);
        click(ad, settings, events(false));
        Backend.await(() -> heard.heard("success") && status(ad) == -3);
        // Drops any view intent started when the download finished, so the one awaited below can
        // only come from the click.
        nextActivity(Intent.ACTION_VIEW);

        click(ad, settings, events(false));
        // A one-element array lets the lambda keep the found intent, since a captured local must
        // be effectively final.
        Intent[] install = new Intent[1];
        Backend.await(() -> (install[0] = nextActivity(Intent.ACTION_VIEW)) != null);
        // The installer gets a content URI with the APK MIME type.
        assertEquals("content", install[0].getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }

    private List<JumpUnknownSourceActivity> openPrompts() {
        List<JumpUnknownSourceActivity> prompts = new ArrayList<>();
        for (android.app.Activity activity : host.activities) {
            // Prompt activities that are finishing are left out, so only prompts still open are
            // counted.
            if (activity instanceof JumpUnknownSourceActivity && !activity.isFinishing()) {
                prompts.add((JumpUnknownSourceActivity) activity);
            }
        }
        return prompts;
    }

    @Test
    public void aFinishedApkWithoutUnknownSourcesAsksOnceAndOkOpensTheSettings() throws Exception {
        // Installs from unknown sources are refused, so the finished APK leads to
        // JumpUnknownSourceActivity.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
        Ad ad = ad(21, "game21.apk", bytes(70 * 1000));
        Heard heard = new Heard();
        AdSettings settings = new AdSettingsBuilder.Builder().build();
        buttons.startDownload(host.app, 1, heard, ad);
        click(ad, settings, events(false));
        Backend.await(() -> heard.heard("success") && status(ad) == -3);
        // The finished download asks; the host starts the prompt.
        Backend.await(() -> {
            // Each poll runs the host for 50 ms so that the prompt activity can be started.
            host.run(50);
            return !openPrompts().isEmpty();
        });
        // A click on the finished APK asks to install it again.
        click(ad, settings, events(false));
        Backend.await(() -> {
            host.run(50);
            // Two prompt activities must have been created in total, from the finish and from the
            // click, yet only one may still be open.
            return host.activities.stream().filter(a -> a instanceof JumpUnknownSourceActivity).count() == 2;
        });
        List<JumpUnknownSourceActivity> prompts = openPrompts();
        assertEquals("one prompt", 1, prompts.size());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog's negative button is the one that must open the unknown sources
        // settings page and leave no prompt open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull("the settings page", nextActivity(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        assertTrue("no prompt left", openPrompts().isEmpty());
    }

    private Dialog showCompliance(Ad ad, Heard heard) throws Exception {
        buttons.startDownload(host.app, 1, heard, ad);
        // Type 1 settings with complianceCheck true make the click show AppInfoDialog before
        // anything downloads; the helper returns once it is the latest dialog.
        click(ad, new AdSettingsBuilder.Builder().setType(1).build(), events(true));
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof app.compliance.AppInfoDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAdAskingForItShowsTheAppInfoBeforeItsDownload() throws Exception {
        Ad ad = ad(15, "game15.apk", bytes(60 * 1000));
        // The AppModel for id 15 supplies the name, version and developer that the dialog is
        // checked to show.
        c.a().put(15, new AppModel(15, "Game Fifteen", "2.1", "Example Studio"));
        Heard heard = new Heard();
        Dialog dialog = showCompliance(ad, heard);
        assertTrue(dialog.isShowing());
        assertEquals("Game Fifteen", ((TextView) dialog.findViewById(R.id.tv_app_name)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_app_version)).getText().toString().contains("2.1"));
        assertTrue(((TextView) dialog.findViewById(R.id.tv_app_developer)).getText().toString().contains("Example Studio"));
        // Nothing starts while the dialog is waiting for an answer.
        assertFalse(heard.heard("start"));

        // A tap on ll_download lets the download run to success and closes the dialog.
        dialog.findViewById(R.id.ll_download).performClick();
        Backend.await(() -> heard.heard("success"));
        assertFalse(dialog.isShowing());
        assertTrue(new File(folder, ad.getFileName()).exists());

        Ad other = ad(16, "game16.apk", bytes(60 * 1000));
        c.a().put(16, new AppModel(16, "Game Sixteen", "1.0", "Example Studio"));
        Heard declined = new Heard();
        Dialog second = showCompliance(other, declined);
        // A tap on tv_give_up closes the dialog; a second later nothing has started and no file
        // was saved.
        second.findViewById(R.id.tv_give_up).performClick();
        host.run(1000);
        assertFalse(second.isShowing());
        assertFalse(declined.heard("start"));
        assertFalse(new File(folder, other.getFileName()).exists());
    }

    @Test
    public void withoutAppInfoTheDialogClosesAtOnce() throws Exception {
        // No AppModel is given for id 17, so the dialog closes as soon as the main looper is
        // idled, and no download starts within a second.
        Ad ad = ad(17, "game17.apk", bytes(60 * 1000));
        Heard heard = new Heard();
        Dialog dialog = showCompliance(ad, heard);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        host.run(1000);
        assertFalse(heard.heard("start"));
    }

    @Test
    public void anAdWithoutADownloadUrlStartsNothing() throws Exception {
        // An empty URL must end in an error without progress; the folder is new for this test, so
        // it must still hold no file.
        Ad ad = new Ad(12, "", folder.getAbsolutePath());
        Heard heard = new Heard();
        buttons.startDownload(host.app, 1, heard, ad);
        click(ad, new AdSettingsBuilder.Builder().build(), events(false));
        Backend.await(() -> heard.heard("error"));
        assertFalse(heard.heard("progress"));
        assertEquals(0, folder.list().length);
    }
}
