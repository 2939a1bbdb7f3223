package com.vellelor.cata.akmh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ss.android.socialbase.appdownloader.view.JumpUnknownSourceActivity;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.vellelor.cata.akmh.online.Backend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.download2.DownloadManagerProxy;
import app.download4.AppDownloadManager;
import app.download4.DownloadRequest;
import app.download4.UnknownSourceInstaller;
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
 * App downloads as the ad module starts them through AppDownloadManager: the APK comes in with
 * its notification, and its completion opens the installer, or first the unknown-source prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DownloadReset.NewProcess.class)
public class AppDownloadTest {
    /**
     * JUnit builds a new test instance for each test, so this constructor runs each time and drops
     * the app's singletons before setup.
     */
    private final AppHost host = new AppHost();
    private StandInServer server;
    private File folder;

    @Before
    public void startApp() throws Exception {
        // The reset runs before the launch, which the assertion below shows has set
        // DownloadStarter.inited.
        DownloadReset.resetAppDownloads();
        server = Backend.start();
        folder = Files.createTempDirectory("apps").toFile();
        host.start(host.launcherIntent());
        // tap casts dialog() to AlertDialog, so setup fails here if the launch shows no dialog.
        host.tap(true);
        // run steps the main looper in 50 ms slices, 40 of them here, and starts the app's own
        // activities as they are asked for.
        host.run(2000);
        assertTrue(DownloadStarter.inited);
        AppDownloadManager.getInstance().init(host.app, "reader", null, null, null);
    }

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    /**
     * Returns only once the status is -3, which the first test asserts as the last, finished
     * notification status. addDownloadTask returns 0 when it starts nothing, as the last test
     * shows, hence the check on id.
     */
    private int download(String name, byte[] data) throws Exception {
        Backend.writeBytes("files/" + name, data);
        DownloadRequest request = new DownloadRequest(host.app, "http://127.0.0.1:" + server.getPort() + "/files/" + name);
        request.savePath = folder.getAbsolutePath();
        int id = AppDownloadManager.getInstance().addDownloadTask(request);
        assertTrue(id != 0);
        Backend.await(() -> {
            DownloadInfo info = DownloadManagerProxy.getInstance(host.app).getDownloadInfo(id);
            return info != null && info.o0000OO0() == -3;
        });
        return id;
    }

    /**
     * Seeding with the size makes the content repeatable: bytes(70 * 1000) gives the same 70000
     * bytes on every run.
     */
    private byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Idles first so starts posted to the main looper are queued. It then pops started activities
     * until one matches by action or by component class name. Intents before the match are
     * dropped, and with no match the queue is emptied and null returned.
     */
    private Intent nextActivity(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())
                    || (intent.getComponent() != null && action.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aFinishedApkShowsItsNotificationsAndOpensTheInstaller() throws Exception {
        // With install permission the finished APK goes straight to the installer, not the prompt.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] data = bytes(600 * 1000);
        int id = download("game.apk", data);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "game.apk").toPath()));

        // Only this download's notification intents count, kept in start order; just the last must
        // be -3, and get() throws if none came.
        List<Integer> statuses = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(host.app).getNextStartedService()) != null) {
            if ("android.ss.intent.action.DOWNLOAD_NOTIFICATION_NOTIFY".equals(service.getAction())
                    && service.getIntExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA_ID", 0) == id) {
                statuses.add(service.getIntExtra("DOWNLOAD_NOTIFICATION_EXTRA_STATUS", 0));
            }
        }
        assertEquals("finished last: " + statuses, Integer.valueOf(-3), statuses.get(statuses.size() - 1));

        // The installer must get a content URI with read permission granted, not a file path.
        Intent install = nextActivity(Intent.ACTION_VIEW);
        assertNotNull("the installer", install);
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withoutUnknownSourcesThePromptOpensTheSettings() throws Exception {
        // Without the permission, completion starts JumpUnknownSourceActivity, carrying the
        // download id.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
        int id = download("tool.apk", bytes(70 * 1000));

        Intent ask = nextActivity(JumpUnknownSourceActivity.class.getName());
        assertNotNull("the prompt", ask);
        assertEquals(id, ask.getIntExtra("id", -1));
        // setup runs the prompt through resume, which is when its dialog shows.
        JumpUnknownSourceActivity prompt = Robolectric.buildActivity(JumpUnknownSourceActivity.class, ask).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In this flow the negative button is the one that leads to the settings page, as checked
        // below.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = nextActivity(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertNotNull("the settings page", settings);
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void inTheBackgroundTheInstallWaitsForTheForeground() throws Exception {
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Finished screens are destroyed first; background() then pauses and stops every screen
        // still live.
        host.destroyFinished();
        host.background();
        download("late.apk", bytes(50 * 1000));
        // This call also empties the activity queue, so the check after the relaunch sees only
        // later starts.
        assertNull("no installer while in the background", nextActivity(Intent.ACTION_VIEW));

        host.start(host.launcherIntent());
        assertNotNull("the installer once back", nextActivity(Intent.ACTION_VIEW));
    }

    @Test
    public void aClickOnAFailedDownloadResumesItAndOnAFinishedOneInstalls() throws Exception {
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // No file is written yet, so the first attempt fails and the status reaches -1.
        DownloadRequest request = new DownloadRequest(host.app, "http://127.0.0.1:" + server.getPort() + "/files/later.apk");
        request.savePath = folder.getAbsolutePath();
        int id = AppDownloadManager.getInstance().addDownloadTask(request);
        Backend.await(() -> status(id) == -1);

        byte[] data = bytes(90 * 1000);
        Backend.writeBytes("files/later.apk", data);
        // The click passes the current status; from the failed status it resumes, and the file now
        // exists.
        AppDownloadManager.getInstance().handleDownloadAction(host.app, id, status(id));
        Backend.await(() -> status(id) == -3);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "later.apk").toPath()));

        // Drains the installer started on completion, so the next check sees only the one the
        // click starts.
        nextActivity(Intent.ACTION_VIEW);
        AppDownloadManager.getInstance().handleDownloadAction(host.app, id, status(id));
        assertNotNull("the installer", nextActivity(Intent.ACTION_VIEW));
    }

    @Test
    public void clicksPauseAndResumeARunningDownloadAndACancelRemovesItsNotification() throws Exception {
        // The reader does not reach the speed limit, so the APK is big enough that the pause
        // click lands before it ends.
        byte[] data = bytes(16 * 1000 * 1000);
        Backend.writeBytes("files/slow.apk", data);
        String url = "http://127.0.0.1:" + server.getPort() + "/files/slow.apk";
        DownloadRequest request = new DownloadRequest(host.app, url);
        request.savePath = folder.getAbsolutePath();
        int id = AppDownloadManager.getInstance().addDownloadTask(request);
        // Waits for status 4 with Oooo0oO() above zero, so the first click hits a running
        // download.
        Backend.await(() -> status(id) == 4 && DownloadManagerProxy.getInstance(host.app).getDownloadInfo(id).Oooo0oO() > 0);

        // With the same call, status 4 leads to -2 and -2 back to 4.
        AppDownloadManager.getInstance().handleDownloadAction(host.app, id, status(id));
        Backend.await(() -> status(id) == -2);
        AppDownloadManager.getInstance().handleDownloadAction(host.app, id, status(id));
        Backend.await(() -> status(id) == 4);

        // The task is removed by URL, not by id.
        AppDownloadManager.getInstance().removeDownloadTask(url);
        // One-element array so the lambda can keep a result across polls; a cancel intent read in
        // one poll is gone from the queue by the next.
        boolean[] cancelled = new boolean[1];
        Backend.await(() -> {
            Intent service;
            while ((service = shadowOf(host.app).getNextStartedService()) != null) {
                cancelled[0] |= "android.ss.intent.action.DOWNLOAD_NOTIFICATION_CANCEL".equals(service.getAction())
                        && service.getIntExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA_ID", 0) == id;
            }
            // Once the download's data is gone, the notification is too.
            return cancelled[0] && DownloadManagerProxy.getInstance(host.app).getDownloadInfo(id) == null
                    && download.notify.NotifyManager.getInstance().getTask(id) == null;
        });
    }

    /**
     * A removed download has no info and reads as 0.
     */
    private int status(int id) {
        DownloadInfo info = DownloadManagerProxy.getInstance(host.app).getDownloadInfo(id);
        return info == null ? 0 : info.o0000OO0();
    }

    @Test
    public void anEmptyUrlStartsNothing() {
        // With an empty URL, addDownloadTask returns 0 and nothing is written to the folder.
        DownloadRequest request = new DownloadRequest(host.app, "");
        assertEquals(0, AppDownloadManager.getInstance().addDownloadTask(request));
        assertEquals(0, folder.list().length);
    }
}
