/*
 * Each test starts the Backend server, makes the JVM trust its certificate and points URL.TNC_HOST
 * at its TLS port. It then writes the tnc.json the server answers with and triggers a config fetch
 * through the app start, HttpClient.initNetwork or TncManager. Finally it checks the queries the
 * server recorded and the config that TncSettings holds. Backend.await waits on a condition,
 * because fetches finish on other threads.
 */
package com.vellelor.cata.akmh;

import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.cata.akmh.online.Backend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.net.callback.ResponseCallback;
import app.net.client.HttpClient;
import app.net.client.NetResponse;
import app.tnc2.TncAppInfo;
import app.tnc2.TncConfig;
import app.tnc2.TncManager;
import app.tnc2.TncSettings;
import net.lorvania.GetExecutor;
import net.lorvania.NetExecutor;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote domain config (TNC): fetched over TLS from the stand-in at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TncTest {
    AppHost host;
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = Backend.start();
        // The JVM's default TLS trust is pointed at StandInServer's trust store, with password
        // "standin", before any request is made.
        System.setProperty("javax.net.ssl.trustStore", StandInServer.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        URL.TNC_HOST = "127.0.0.1:" + server.getTlsPort();
    }

    /**
     * Runs once after all the tests in the class, not after each one.
     */
    @AfterClass
    public static void stop() {
        Backend.stop();
    }

    @Test
    public void startFetchesConfigAndRequestsReachTheMappedHost() throws Exception {
        Backend.write("tnc.json", "{'data': {'hostMap': {'mapped.example': '127.0.0.1'}, 'reqErrLimit': 3}}");
        Backend.write("files/mapped.txt", "reached");
        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        assertTrue(host.current() instanceof ActivityBookShelf);
        Backend.await(() -> TncSettings.getInstance().getConfig().hostMap != null);
        // Exactly one config query reached the server during the start, with these app parameters.
        // For abi, only its presence is checked.
        assertEquals(1, server.tncQueries.size());
        Map<String, String> query = server.tncQueries.get(0);
        assertEquals("1", query.get("aid"));
        assertEquals("android", query.get("device_platform"));
        assertEquals("ireader", query.get("channel"));
        assertEquals("1", query.get("version_code"));
        assertTrue(query.containsKey("abi"));
        assertEquals(3, TncSettings.getInstance().getConfig().reqErrLimit);

        GetExecutor get = new HttpClient.Builder().build().newCall();
        // mapped.example is a reserved name with no public address, so the request reaches the
        // server's plain port only when the client resolves it through hostMap.
        get.setUrl("http://mapped.example:" + server.getPort() + "/files/mapped.txt");
        AtomicReference<String> body = new AtomicReference<>();
        get.enqueue(new ResponseCallback() {
            @Override
            public void onFailure(NetExecutor request, IOException e) {
                body.set("failed: " + e);
            }

            @Override
            public void onResponse(NetExecutor request, NetResponse response) {
                body.set(response.getUrl());
            }
        });
        Backend.await(() -> body.get() != null);
        assertEquals("reached", body.get());

        // A refresh right after a successful fetch sends no new query. The count is still 1 after
        // 500 ms of run time and a further 300 ms wait for other threads.
        TncManager.getInstance(host.app).refresh();
        host.run(500);
        Thread.sleep(300);
        assertEquals(1, server.tncQueries.size());
    }

    @Test
    public void serverWithoutSuccessIsPassedOver() throws Exception {
        Backend.write("tnc.json", "{'failing': ['localhost'], 'data': {'updateInterval': 60}}");
        TncAppInfo info = new TncAppInfo(host.app);
        info.configServers = new String[]{"localhost:" + server.getTlsPort(), "127.0.0.1:" + server.getTlsPort()};
        TncSettings.getInstance().setAppInfo(info);
        new HttpClient.Builder().build().initNetwork(host.app, false, false, new TncConfig());
        Backend.await(() -> TncSettings.getInstance().getConfig().updateInterval == 60);
        // Two queries, to different hosts and in this order, show that the client moved on to the
        // second server after the first one failed.
        assertEquals(2, server.tncQueries.size());
        assertTrue(server.tncQueries.get(0).get("host").startsWith("localhost:"));
        assertTrue(server.tncQueries.get(1).get("host").startsWith("127.0.0.1:"));
    }

    @Test
    public void failedRefreshLetsALaterOneStart() throws Exception {
        // The server answers success without data: the config can't be applied.
        Backend.write("tnc.json", "{}");
        TncSettings.getInstance().setAppInfo(new TncAppInfo(host.app));
        new HttpClient.Builder().build().initNetwork(host.app, false, false, new TncConfig());
        TncManager manager = TncManager.getInstance(host.app);
        // Waits until the single query is done and requesting has dropped. refreshing being false
        // then shows that the failed attempt left no refresh marked as running, so
        // startRefresh(true) returns true and sends a second query.
        Backend.await(() -> server.tncQueries.size() == 1 && !manager.requesting.get());
        assertFalse(manager.refreshing);
        assertTrue(manager.startRefresh(true));
        Backend.await(() -> server.tncQueries.size() == 2);
    }
}
