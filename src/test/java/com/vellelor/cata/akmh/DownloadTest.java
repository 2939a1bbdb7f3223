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
    private final AppHost host = new AppHost();
    private StandInServer server;
    private File folder;

    @Before
    public void startApp() throws Exception {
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

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Backend.writeBytes("files/" + name, data);
        return data;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/files/" + name;
    }

    private DownloadTask task(String name) {
        return new DownloadTask().setDownloadPath(url(name)).setAcceptEncoding(name)
                .setUserAgent(folder.getAbsolutePath());
    }

    private DownloadInfo info(int id) {
        return DownloadManagerProxy.getInstance(host.app).getDownloadInfo(id);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        Backend.await(condition);
    }

    private void awaitStatus(int id, int status) throws Exception {
        await(() -> info(id) != null && info(id).o0000OO0() == status);
    }

    @Test
    public void aFileOfSeveralMegabytesComesInChunksOneRangeEach() throws Exception {
        byte[] data = serve("book.apk", 3 * 1024 * 1024 + 123);
        int id = task("book.apk").startDownload();
        awaitStatus(id, -3);

        assertArrayEquals(data, Files.readAllBytes(new File(folder, "book.apk").toPath()));
        assertFalse(new File(folder, "book.apk.tp").exists());
        DownloadInfo info = info(id);
        assertEquals(data.length, info.Oooo0oO());
        assertEquals(data.length, info.o0000oO0());
        List<String> ranges = server.ranges("book.apk");
        assertTrue("several chunks: " + ranges, ranges.size() > 1);
        assertEquals(ranges.size(), info.Oooo0OO());
        long covered = 0;
        for (String range : ranges) {
            String[] ends = range.split("-");
            covered += Long.parseLong(ends[1]) - Long.parseLong(ends[0]) + 1;
        }
        assertEquals("each byte asked once", data.length, covered);
    }
}
