/*
 * Drives the app's downloader end to end against a local HTTP server. Before each test the
 * downloader's process state is reset, the server started, a new temporary folder made, and the
 * app launched until DownloadStarter reports it inited. Each test serves random bytes under
 * files/, starts DownloadTask objects aimed at that folder, and polls DownloadInfo through
 * DownloadManagerProxy until the expected value appears. It then compares the file with the served
 * bytes and reads the ranges and HEAD requests the server recorded. Tests that change static
 * device settings or shared singletons restore them in finally blocks, since later tests share
 * them.
 */
package com.vellelor.cata.akmh;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.torbedor.iReader.app.APP;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import app.download.task.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.DownloadManager;
import app.download2.DownloadManagerProxy;
import download.DownloadStarter;
import server.StandInServer;

import com.vellelor.cata.akmh.online.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloader, started by the app's start (WelcomeActivity → DownloadStarter), fetching files
 * from the stand-in server's files/ as AppDownloadManager starts them: a DownloadTask and
 * startDownload().
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Starts the app and supplies its context to the proxy, the database and the broadcasts.
     */
    private final AppHost host = new AppHost();
    /**
     * Set in startApp from Backend.start; its ranges and heads record what was asked for each
     * file.
     */
    private StandInServer server;
    /**
     * A new temporary folder per test, so no file of an earlier test is found there.
     */
    private File folder;

    @Before
    public void startApp() throws Exception {
        // The reset comes first, so the launch below builds the downloader anew instead of reusing
        // a previous test's instances.
        DownloadReset.reset();
        server = Backend.start();
        folder = Files.createTempDirectory("downloads").toFile();
        host.start(host.launcherIntent());
        host.tap(true);
        host.run(2000);
        assertTrue(DownloadStarter.inited);
    }

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    /**
     * The generator is seeded with the size, so equal sizes give equal bytes; the returned array
     * is what the saved file is compared with.
     */
    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Backend.writeBytes("files/" + name, data);
        return data;
    }

    /**
     * The same file as files/name on the server, addressed by IP and the server's port.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/files/" + name;
    }

    /**
     * The file ends up at folder/name, where every test reads it: setAcceptEncoding receives the
     * file name and setUserAgent the folder path.
     */
    private DownloadTask task(String name) {
        return new DownloadTask().setDownloadPath(url(name)).setAcceptEncoding(name)
                .setUserAgent(folder.getAbsolutePath());
    }

    /**
     * Null until the downloader holds a record for the id, and null again once a cancel removes
     * it.
     */
    private DownloadInfo info(int id) {
        return DownloadManagerProxy.getInstance(host.app).getDownloadInfo(id);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        Backend.await(condition);
    }

    /**
     * Polls until the info exists and o0000OO0() returns status. On timeout the error names the
     * value awaited and what OoooOoO() and OooooOo() return, or null when there is no info.
     */
    private void awaitStatus(int id, int status) throws Exception {
        try {
            await(() -> info(id) != null && info(id).o0000OO0() == status);
        } catch (AssertionError e) {
            DownloadInfo info = info(id);
            throw new AssertionError("waiting for " + status + ": " + (info == null ? null : info.OoooOoO() + " " + info.OooooOo()), e);
        }
    }

    @Test
    public void aFileOfSeveralMegabytesComesInChunksOneRangeEach() throws Exception {
        // 3*1024*1024 + 123 = 3145851 bytes, so the last chunk is not a round size.
        byte[] data = serve("book.apk", 3 * 1024 * 1024 + 123);
        int id = task("book.apk").startDownload();
        awaitStatus(id, -3);

        // The finished file must equal the served bytes, and no .tp file may be left beside it.
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "book.apk").toPath()));
        assertFalse(new File(folder, "book.apk.tp").exists());
        DownloadInfo info = info(id);
        // Oooo0oO() and o0000oO0() must both equal the length, and Oooo0OO() the number of ranges
        // the server saw.
        assertEquals(data.length, info.Oooo0oO());
        assertEquals(data.length, info.o0000oO0());
        List<String> ranges = server.ranges("book.apk");
        assertTrue("several chunks: " + ranges, ranges.size() > 1);
        assertEquals(ranges.size(), info.Oooo0OO());
        // Sums the inclusive ranges, so "0-1048575" counts 1048576 bytes. With the file complete,
        // the sum equals its length only when no byte was requested twice.
        long covered = 0;
        for (String range : ranges) {
            String[] ends = range.split("-");
            covered += Long.parseLong(ends[1]) - Long.parseLong(ends[0]) + 1;
        }
        assertEquals("each byte asked once", data.length, covered);
    }

    @Test
    public void aCutShortAnswerIsAskedAgainFromItsOffsetAndAMissingFileFails() throws Exception {
        // 300*1000 = 300000 bytes, so a whole-file request reads 0-299999; cut.json pairs the file
        // with 100000.
        byte[] data = serve("cut.bin", 300 * 1000);
        Backend.write("cut.json", "{'cut.bin': 100000}");
        int id = task("cut.bin").setChunkCount(1).startDownload();
        awaitStatus(id, -3);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "cut.bin").toPath()));
        // Without the flag the retry asks for the chunk again from its offset, 0, so both requests
        // are the same range.
        assertEquals("the pass again, from the chunk's offset", Arrays.asList("0-299999", "0-299999"), server.ranges("cut.bin"));

        // With flag 32 the chunk goes on from the bytes it saved.
        app.download.device.DeviceInfo.deviceJson.put("download_flags", 32);
        try {
            byte[] more = serve("cut2.bin", 300 * 1000);
            Backend.write("cut.json", "{'cut2.bin': 100000}");
            int resumed = task("cut2.bin").setChunkCount(1).startDownload();
            awaitStatus(resumed, -3);
            assertArrayEquals(more, Files.readAllBytes(new File(folder, "cut2.bin").toPath()));
            // With flag 32 the second request starts at 100000, the count named in cut.json, and
            // runs to the last byte.
            assertEquals(Arrays.asList("0-299999", "100000-299999"), server.ranges("cut2.bin"));
        } finally {
            // Removed in finally, so later tests run without the flag even if this part fails.
            app.download.device.DeviceInfo.deviceJson.remove("download_flags");
        }

        // gone.bin is never served: the task must end with -1 and error code 1002, leaving neither
        // the file nor its .tp.
        int missing = task("gone.bin").startDownload();
        await(() -> info(missing) != null && info(missing).OooooOo() != null);
        assertEquals(-1, info(missing).o0000OO0());
        assertEquals(1002, info(missing).OooooOo().getErrorCode());
        assertFalse(new File(folder, "gone.bin").exists());
        assertFalse(new File(folder, "gone.bin.tp").exists());
    }

    /** Reads slowly (20 kB a tenth of a second), so that a download can be caught half-way. */
    private void throttle() {
        app.download.device.DeviceInfo.speedLimitBytes = 200 * 1000;
        app.download.device.DeviceInfo.speedCheckIntervalMs = 100;
    }

    private void unthrottle() {
        app.download.device.DeviceInfo.speedLimitBytes = Long.MAX_VALUE / 2;
        app.download.device.DeviceInfo.speedCheckIntervalMs = 1000;
    }

    @Test
    public void pausedHalfWayKeepsFileAndRecordAndResumesFromThereCancelRemovesBoth() throws Exception {
        // 400000 bytes at the throttled rate take long enough to pause the download after 50000.
        byte[] data = serve("slow.apk", 400 * 1000);
        throttle();
        try {
            int id = task("slow.apk").setChunkCount(1).startDownload();
            await(() -> info(id).Oooo0oO() > 50 * 1000);
            DownloadManagerProxy proxy = DownloadManagerProxy.getInstance(host.app);
            proxy.pauseDownload(id);
            awaitStatus(id, -2);
            // The byte count at the pause lies strictly inside the file, the .tp holds at least
            // that many bytes, and the database still keeps the record.
            long paused = info(id).Oooo0oO();
            assertTrue(paused > 0 && paused < data.length);
            assertTrue(new File(folder, "slow.apk.tp").length() >= paused);
            assertNotNull(new download.http.IdeaResponse(host.app).getDownloadInfo(id));

            // Unthrottled before resuming, so the rest arrives quickly.
            unthrottle();
            proxy.resumeDownload(id);
            awaitStatus(id, -3);
            assertArrayEquals(data, Files.readAllBytes(new File(folder, "slow.apk").toPath()));
            List<String> ranges = server.ranges("slow.apk");
            // Exactly two requests, the first pass and the resume. The resume starts past 0 and
            // not after the paused count, so saved bytes are not fetched again.
            assertEquals(2, ranges.size());
            long from = Long.parseLong(ranges.get(1).split("-")[0]);
            assertTrue("resumed at " + from, from > 0 && from <= paused);

            // A second throttled download is cancelled after its first bytes; both its record and
            // its .tp must disappear, and the database must return null for it.
            throttle();
            serve("other.apk", 400 * 1000);
            int other = task("other.apk").setChunkCount(1).startDownload();
            await(() -> info(other) != null && info(other).Oooo0oO() > 0);
            proxy.cancelDownload(other);
            await(() -> info(other) == null && !new File(folder, "other.apk.tp").exists());
            assertNull(new download.http.IdeaResponse(host.app).getDownloadInfo(other));
        } finally {
            // Always unthrottled, since the static limit would slow every later test.
            unthrottle();
        }
    }

    @Test
    public void aResumedDownloadWhoseBytesCannotBeSyncedFails() throws Exception {
        serve("unsynced.bin", 400 * 1000);
        throttle();
        try {
            int id = task("unsynced.bin").setChunkCount(1).startDownload();
            await(() -> info(id).Oooo0oO() > 50 * 1000);
            DownloadManagerProxy proxy = DownloadManagerProxy.getInstance(host.app);
            proxy.pauseDownload(id);
            awaitStatus(id, -2);
            // Its bytes now go where a sync fails, as on a full or failing disk.
            File temp = new File(folder, "unsynced.bin.tp");
            // The paused .tp is swapped for a link to /dev/null before the resume.
            assertTrue(temp.delete());
            Files.createSymbolicLink(temp.toPath(), new File("/dev/null").toPath());
            unthrottle();
            proxy.resumeDownload(id);
            // Waiting for either -1 or -3 makes a wrong finish fail the assertion at once instead
            // of timing out; only -1 passes.
            await(() -> info(id).o0000OO0() == -1 || info(id).o0000OO0() == -3);
            assertEquals(-1, info(id).o0000OO0());
        } finally {
            unthrottle();
        }
    }

    @Test
    public void anUnfinishedDownloadResumesByItselfAtTheNextStartAFinishedOneIsNotFetchedAgain() throws Exception {
        // done.apk (20000 bytes) finishes first, with the same APK MIME type as later.apk.
        byte[] done = serve("done.apk", 20 * 1000);
        int finished = task("done.apk").setMimeType(DownloadStarter.APK_MIME_TYPE).startDownload();
        awaitStatus(finished, -3);
        byte[] data = serve("later.apk", 400 * 1000);
        throttle();
        int id = task("later.apk").setChunkCount(1).setMimeType(DownloadStarter.APK_MIME_TYPE).startDownload();
        await(() -> info(id).Oooo0oO() > 50 * 1000);
        DownloadManagerProxy.getInstance(host.app).pauseDownload(id);
        download.http.IdeaResponse database = new download.http.IdeaResponse(host.app);
        // Waits until the database itself shows -2 and a first chunk whose OooOoOO() is above 0,
        // so the restart finds saved progress on disk.
        await(() -> database.getDownloadInfo(id).o0000OO0() == -2 && database.getChunks(id).get(0).OooOoOO() > 0);
        unthrottle();
        // Clears the server's recorded requests, so the counts below are those of the new start
        // alone.
        server.reset();

        // A new start of the app: the downloader's process state is gone, its database stays.
        DownloadReset.reset();
        // Launched again with no task started by the test; within three seconds the paused
        // download must continue by itself.
        host.start(host.launcherIntent());
        host.run(3000);
        awaitStatus(id, -3);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "later.apk").toPath()));
        // One request, starting at a nonzero offset and ending at 399999, the last byte of 400000.
        assertEquals(1, server.ranges("later.apk").size());
        assertTrue(server.ranges("later.apk").get(0).matches("[1-9][0-9]*-399999"));
        assertEquals(-3, info(finished).o0000OO0());
        // done.apk got neither a range nor a HEAD after the restart, and its file is unchanged.
        assertEquals(0, server.ranges("done.apk").size() + server.heads("done.apk"));
        assertArrayEquals(done, Files.readAllBytes(new File(folder, "done.apk").toPath()));
    }

    @Test
    public void noNetOptFailsAtOnceWithoutNetworkAndTheNetworkComingBackRestartsFailedDownloads() throws Exception {
        // Granted so the downloader may read the network state.
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected state is kept so it can be restored later in the test.
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        // From here on the active network is reported as disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        serve("a.apk", 10000);
        // As AppDownloadManager does: the settings are bound to the id, then handed to the task.
        org.json.JSONObject settings = new org.json.JSONObject().put("no_net_opt", 1);
        // The settings are bound to the id built from the same URL and folder the task uses, so
        // the downloader finds them for this download.
        app.settings.DownloadSettings.bind(DownloadManager.getInstance().getDownloadId(url("a.apk"), folder.getAbsolutePath()), settings);
        DownloadTask offline = task("a.apk").setExtraJson(settings);
        offline.startDownload();
        await(() -> offline.getDownloadInfo().OooooOo() != null);
        // With no_net_opt the task fails at once with 1049 and -1, and the server sees neither a
        // range nor a HEAD.
        assertEquals(1049, offline.getDownloadInfo().OooooOo().getErrorCode());
        assertEquals(-1, offline.getDownloadInfo().o0000OO0());
        assertEquals("no request", 0, server.ranges("a.apk").size() + server.heads("a.apk"));

        // Without that setting a download still completes while the network is reported down.
        byte[] data = serve("b.apk", 10000);
        int ahead = task("b.apk").startDownload();
        awaitStatus(ahead, -3);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "b.apk").toPath()));

        // c.apk is not served yet, so its task fails first; the file is served only after that
        // failure.
        int failed = task("c.apk").setMimeType(DownloadStarter.APK_MIME_TYPE).startDownload();
        await(() -> info(failed) != null && info(failed).OooooOo() != null);
        byte[] later = serve("c.apk", 10000);
        // The network is restored and the connectivity broadcast sent; idling the main looper
        // delivers it to the downloader's receiver.
        shadowOf(connectivity).setActiveNetworkInfo(up);
        host.app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The host starts the service that the receiver asked for.
        android.content.Intent started;
        // Robolectric only records service starts, so the loop skips other recorded intents until
        // it reaches the notification service's, failing if none is left. The service is then
        // created and given its command by hand, which restarts the failed download.
        do {
            started = shadowOf(host.app).getNextStartedService();
            assertNotNull("the notification service was asked for", started);
        } while (started.getComponent() == null || !com.ss.android.socialbase.downloader.notification.DownloadNotificationService.class.getName()
                .equals(started.getComponent().getClassName()));
        org.robolectric.Robolectric.buildService(com.ss.android.socialbase.downloader.notification.DownloadNotificationService.class, started)
                .create().startCommand(0, 1);
        awaitStatus(failed, -3);
        assertArrayEquals(later, Files.readAllBytes(new File(folder, "c.apk").toPath()));
    }

    @Test
    public void afterAPreconnectTheDownloadAsksForNoSecondHead() throws Exception {
        // 50000 bytes, which the preconnect's headers must report.
        byte[] data = serve("pre.bin", 50000);
        final java.util.Map<String, String>[] heads = new java.util.Map[1];
        // The callback stores the headers; the preconnect costs exactly one HEAD.
        download.preconnect.PreconnectManager.preconnect(url("pre.bin"), headers -> heads[0] = headers);
        await(() -> heads[0] != null);
        assertEquals("50000", heads[0].get("Content-Length"));
        assertEquals(1, server.heads("pre.bin"));

        int id = task("pre.bin").startDownload();
        awaitStatus(id, -3);
        // Still one HEAD after the download, so the task reused the preconnect's answer.
        assertEquals(1, server.heads("pre.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "pre.bin").toPath()));

        serve("again.bin", 50000);
        awaitStatus(task("again.bin").startDownload(), -3);
        // A second file without a preconnect must cost its own HEAD.
        assertEquals("without a preconnect the download asks for its head", 1, server.heads("again.bin"));
    }

    @Test
    public void theNetworkLevelMovesWithHysteresisAndANewDownloadTakesItsChunkCount() throws Exception {
        // A new monitor, separate from the shared instance, so samples here do not affect
        // downloads.
        app.network.download.NetworkQualityMonitor monitor = new app.network.download.NetworkQualityMonitor();
        for (int i = 0; i < 30; i++) {
            // 100*1000/8 = 12500 per sample with 1000 as the second argument; 30 such samples
            // settle the level at POOR.
            monitor.recordSample(100 * 1000 / 8, 1000);
        }
        assertEquals(com.ss.android.socialbase.downloader.network.l.POOR, monitor.currentQuality.get());
        // Samples of 375000 each: four do not move the level, 60 more reach EXCELLENT.
        for (int i = 0; i < 4; i++) {
            monitor.recordSample(3000 * 1000 / 8, 1000);
        }
        assertEquals("one fast second moves nothing", com.ss.android.socialbase.downloader.network.l.POOR, monitor.currentQuality.get());
        for (int i = 0; i < 60; i++) {
            monitor.recordSample(3000 * 1000 / 8, 1000);
        }
        assertEquals(com.ss.android.socialbase.downloader.network.l.EXCELLENT, monitor.currentQuality.get());

        // The shared instance is the one new downloads read; its level is saved here and restored
        // in finally.
        app.network.download.NetworkQualityMonitor shared = app.network.download.NetworkQualityMonitor.getInstance();
        com.ss.android.socialbase.downloader.network.l before = shared.currentQuality.get();
        try {
            serve("poor.bin", 3 * 1024 * 1024);
            shared.currentQuality.set(com.ss.android.socialbase.downloader.network.l.POOR);
            // At POOR a 3 MiB download reports one for Oooo0OO(); at EXCELLENT it reports four,
            // and the server sees four ranges.
            int poor = task("poor.bin").startDownload();
            awaitStatus(poor, -3);
            assertEquals(1, info(poor).Oooo0OO());
            serve("fast.bin", 3 * 1024 * 1024);
            shared.currentQuality.set(com.ss.android.socialbase.downloader.network.l.EXCELLENT);
            int fast = task("fast.bin").startDownload();
            awaitStatus(fast, -3);
            assertEquals(4, info(fast).Oooo0OO());
            assertEquals(4, server.ranges("fast.bin").size());
        } finally {
            shared.currentQuality.set(before);
        }
    }

    @Test
    public void segmentModeReadsRangesWithAReaderPerAddressAndHostsResolveOnceWithinTheirExpiry() throws Exception {
        // Counts lookups per host name while still resolving through okhttp's system DNS.
        java.util.Map<String, Integer> resolved = new java.util.concurrent.ConcurrentHashMap<>();
        DownloadComponentManager.dnsResolver = hostname -> {
            resolved.merge(hostname, 1, Integer::sum);
            return okhttp3.Dns.SYSTEM.lookup(hostname);
        };
        try {
            String[] names = {"seg1.bin", "seg2.bin", "seg3.bin"};
            for (int n = 0; n < names.length; n++) {
                // Only the third download finds the cached localhost entry aged; the first two run
                // within its expiry.
                if (n == 2) {
                    // The cached address outlives dns_expire_min (10 minutes by default).
                    app.network.download.DnsResolver.getInstance().hostCache.get("localhost").timestamp -= 11 * 60 * 1000;
                }
                byte[] data = serve(names[n], 2 * 1024 * 1024 + 7);
                int id = new DownloadTask().setDownloadPath("http://localhost:" + server.getPort() + "/files/" + names[n])
                        .setBackupUrls(java.util.Collections.singletonList(url(names[n])))
                        .setAcceptEncoding(names[n]).setUserAgent(folder.getAbsolutePath())
                        .setAllowSegment(true).setChunkCount(6).startDownload();
                awaitStatus(id, -3);
                assertArrayEquals(data, Files.readAllBytes(new File(folder, names[n]).toPath()));
                assertTrue("segments: " + server.ranges(names[n]), server.ranges(names[n]).size() >= 6);
                // localhost is resolved once for the first download, the second reuses the cached
                // address, and the aged entry costs one more lookup on the third.
                assertEquals(n < 2 ? 1 : 2, (int) resolved.get("localhost"));
            }
        } finally {
            // Cleared so later tests resolve without the counting resolver.
            DownloadComponentManager.dnsResolver = null;
        }
    }

    @Test
    public void aTaskBehindTheDownloadBinderReportsToTheCallersListenerAndItsInfoReadsTheSame() throws Exception {
        // The host's part: binding the downloader's service gives the binder that the service answers.
        android.content.ComponentName name = new android.content.ComponentName(host.app,
                com.ss.android.socialbase.downloader.downloader.DownloadService.class);
        // The binder comes from the downloader's own service; registering it makes bindService to
        // that component receive it.
        android.os.IBinder binder = org.robolectric.Robolectric.buildService(
                com.ss.android.socialbase.downloader.downloader.DownloadService.class).create().get().onBind(new android.content.Intent());
        assertTrue(binder instanceof app.download.engine.DownloadBinder);
        shadowOf(host.app).setComponentNameAndServiceForBindService(name, binder);

        List<String> heard = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // A dynamic proxy records the name of every listener call. hashCode, equals and toString
        // answer by identity, so the listener can sit in hash-based collections and be found
        // again.
        setupBrightnessWindow.DownloadConfigListener listener = (setupBrightnessWindow.DownloadConfigListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{setupBrightnessWindow.DownloadConfigListener.class}, (self, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode":
                            return System.identityHashCode(self);
                        case "equals":
                            return self == args[0];
                        case "toString":
                            return "listener";
                        default:
                            heard.add(method.getName());
                            return null;
                    }
                });
        byte[] data = serve("far.apk", 300 * 1000);
        // need_independent_process is bound to the download id the same way as no_net_opt above.
        org.json.JSONObject settings = new org.json.JSONObject().put("need_independent_process", 1);
        app.settings.DownloadSettings.bind(DownloadManager.getInstance().getDownloadId(url("far.apk"), folder.getAbsolutePath()), settings);
        DownloadTask task = task("far.apk").setExtraJson(settings).addMainListener(listener);
        int id = task.startDownload();
        // Waits for onSuccess; onProgress must have been heard on the way.
        await(() -> heard.contains("onSuccess"));

        assertTrue(heard.toString(), heard.contains("onProgress"));
        // getDownloadState must return 1 for this id.
        assertEquals("routed to the other side", 1, DownloadManager.getInstance().getDownloadState(id));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "far.apk").toPath()));
        // The info read from DownloadEngine.getManager(true) must agree with the task's own info,
        // and show -3 and the full length.
        DownloadInfo remote = app.download.engine.DownloadEngine.getManager(true).getDownloadInfo(id);
        DownloadInfo local = task.getDownloadInfo();
        assertEquals(-3, remote.o0000OO0());
        assertEquals(local.o0000OO0(), remote.o0000OO0());
        assertEquals(local.Oooo0oO(), remote.Oooo0oO());
        assertEquals(data.length, remote.o0000oO0());
        assertEquals(local.o0000ooO(), remote.o0000ooO());
    }

    @Test
    public void inTheIndependentProcessTheStoreLoadsThroughTheRecordStoreService() throws Exception {
        // The host's part: binding the record store service gives the binder that it answers.
        android.os.IBinder binder = org.robolectric.Robolectric.buildService(
                com.ss.android.socialbase.downloader.downloader.SqlDownloadCacheService.class).create().get().onBind(new android.content.Intent());
        // Registers the record store service's binder so that binding it from this test's process
        // reaches that service.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new android.content.ComponentName(host.app,
                com.ss.android.socialbase.downloader.downloader.SqlDownloadCacheService.class), binder);
        // A record with -2 is written straight to the database and closed, so the store built
        // below must read it from disk.
        DownloadInfo saved = new DownloadInfo.OooO0O0_2().OoooO0O(url("kept.apk")).OooOoo0("kept.apk")
                .OoooOOO(folder.getAbsolutePath()).Oooo00o();
        saved.o00OOOoO(-2);
        download.http.IdeaResponse database = new download.http.IdeaResponse(host.app);
        database.updateDownloadInfo(saved);
        database.close();

        // The process name ends in ":downloader" and fix_sigbus_downloader_db is set; the settings
        // are reloaded so they take effect.
        shadowOf(host.app).setProcessName(host.app.getPackageName() + ":downloader");
        app.download.device.DeviceInfo.deviceJson.put("bugfix", new org.json.JSONObject().put("fix_sigbus_downloader_db", 1));
        app.settings.DownloadSettings.loadGlobalSettings();
        try {
            // Clearing cacheStore makes getCacheStore build a store for this process. Its delegate
            // must be the AIDL wrapper, and after the sync the saved record reads back with -2 and
            // its URL.
            DownloadComponentManager.cacheStore = null;
            app.download.engine.DefaultDownloadCache cache = (app.download.engine.DefaultDownloadCache) DownloadComponentManager.getCacheStore();
            assertTrue(cache.getDelegateCache() instanceof download.http.SqlDownloadCacheAidlWrapper);
            await(cache::isSyncSuccess);
            assertEquals(-2, cache.getDownloadInfo(saved.o00Ooo()).o0000OO0());
            assertEquals(url("kept.apk"), cache.getDownloadInfo(saved.o00Ooo()).o0000ooO());
        } finally {
            // The process name, the flag and the reloaded settings are restored, since later tests
            // share them.
            shadowOf(host.app).setProcessName(host.app.getPackageName());
            app.download.device.DeviceInfo.deviceJson.remove("bugfix");
            app.settings.DownloadSettings.loadGlobalSettings();
        }
    }
}
