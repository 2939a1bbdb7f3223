/*
 * Checks that the ad module's event tracker collects events, including one posted before the app
 * starts, and posts them to the server started by Backend in packs with rising event indexes,
 * fetching its settings only once. Each test starts a fresh host and server, drives launches and
 * leaves, then waits on the packs the server has recorded. The helpers flatten every recorded pack
 * by event kind so assertions can look for the launch, page and custom events and the bookshelf's
 * page-end records.
 */
package com.vellelor.cata.akmh;

import android.app.Activity;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.cata.akmh.online.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.config.EventLog;
import app.config.RemoteConfigRequest;
import app.config.TrackerCore;
import app.tnc2.TncSettings;
import com.torbedor.iReader.app.URL;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ad module's event tracker: started with the ad module, it posts its events in packs. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    AppHost host;
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        // New host and server per test; the server is stopped only once, after all tests.
        host = new AppHost();
        server = Backend.start();
    }

    @AfterClass
    public static void stop() {
        Backend.stop();
    }

    @Test
    public void eventsFromBeforeTheStartAndPagesArePostedInPacksWithRisingNumbers() throws Exception {
        // A session interval of 1 s makes a leave send the session's events after a short gap.
        Backend.write("tracker_settings.json", "{'1': {'session_interval': 1}}");
        // Posted before the launch; its value, 5000000000, is beyond the int range, so the check
        // on it shows the long survives packing.
        TrackerCore.postEvent(new EventLog("umeng", "before_init", "shelf", 5000000000L, 0L, null));
        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        assertTrue(host.current() instanceof ActivityBookShelf);
        // The tracker's settings request has reached the server exactly once by the time the shelf
        // is up.
        Backend.await(() -> server.hits("/service/2/log_settings/") == 1);

        // Leaving the shelf ends its page; after the configured 1 s gap the session's events go.
        host.background();
        // The welcome screen's page may be packed too, when it ends after the tracker's start.
        Backend.awaitTimed(() -> packed("launch").size() > 0 && shelfPage() != null && packed("event").size() > 0);
        JSONObject page = shelfPage();
        assertFalse(page.getBoolean("is_start"));
        JSONObject event = packed("event").get(0);
        assertEquals("before_init", event.getString("tag"));
        assertEquals(5000000000L, event.getLong("value"));
        // The launch event must carry a smaller index than the shelf's page end, as both come from
        // one rising counter.
        long launchSeq = packed("launch").get(0).getLong("tea_event_index");
        assertTrue(launchSeq < page.getLong("tea_event_index"));
        assertEquals("1", server.trackerPacks.get(0).getJSONObject("header").getString("aid"));

        // Settings are fetched at most once every 6 h.
        assertFalse(new RemoteConfigRequest(TrackerCore.getInstance()).sendRequest());
        assertEquals(1, server.hits("/service/2/log_settings/"));
    }

    @Test
    public void threeLauncherStartsKeepTheDomainConfigAndOneLeaveSendsOnePageEnd() throws Exception {
        // The process trusts the server's own store, so HTTPS calls to its TLS port succeed.
        System.setProperty("javax.net.ssl.trustStore", StandInServer.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        URL.TNC_HOST = "127.0.0.1:" + server.getTlsPort();
        // The host map returned by the domain config service, which the app must keep across later
        // starts.
        Backend.write("tnc.json", "{'data': {'hostMap': {'mapped.example': '127.0.0.1'}}}");
        Backend.write("tracker_settings.json", "{'1': {'session_interval': 1}}");
        // Started from the launcher three times in one process, left by Back twice, then by Home.
        for (int start = 1; start <= 3; start++) {
            // Each start opens a new welcome screen; a dialog only shows on the first start and is
            // accepted there.
            Activity welcome = host.start(host.launcherIntent());
            if (host.dialog() != null) {
                host.tap(true);
            }
            // Pumps the host 200 ms per check until the welcome screen has finished and the shelf
            // is in front.
            Backend.await(() -> {
                host.run(200);
                return welcome.isFinishing() && host.current() instanceof ActivityBookShelf;
            });
            if (start == 1) {
                // The domain config arrives after the first start; later starts must not lose it.
                Backend.await(() -> TncSettings.getInstance().getConfig().hostMap != null);
            }
            if (start < 3) {
                // Back leaves the shelf, and destroyFinished drops the finished screens so the
                // next start begins clean.
                host.back();
                host.destroyFinished();
            }
        }
        assertEquals("http://127.0.0.1/", TncSettings.getInstance().mapUrl("http://mapped.example/"));

        // Taken before the leave so only page ends from this leave are counted.
        long left = System.currentTimeMillis();
        host.background();
        Backend.awaitTimed(() -> shelfEnds(left).size() > 0);
        assertEquals("one page end a leave", 1, shelfEnds(left).size());
        String session = shelfEnds(left).get(0).getString("session_id");
        long last = 0;
        // Within the session of that page end, every page event's index must exceed the previous
        // one.
        for (JSONObject page : packed("page")) {
            if (session.equals(page.getString("session_id"))) {
                assertTrue(last < page.getLong("tea_event_index"));
                last = page.getLong("tea_event_index");
            }
        }
    }

    /**
     * Page-end records of the bookshelf whose local time is at or after the given moment.
     */
    private List<JSONObject> shelfEnds(long since) {
        List<JSONObject> ends = new ArrayList<>();
        for (JSONObject page : packed("page")) {
            if (ActivityBookShelf.class.getName().equals(page.optString("page_key")) && !page.optBoolean("is_start")
                    && page.optLong("local_time_ms") >= since) {
                ends.add(page);
            }
        }
        return ends;
    }

    /**
     * First bookshelf page record in any pack, whether start or end, or null if none yet.
     */
    private JSONObject shelfPage() {
        for (JSONObject page : packed("page")) {
            if (ActivityBookShelf.class.getName().equals(page.optString("page_key"))) {
                return page;
            }
        }
        return null;
    }

    /**
     * Joins the array named by kind from every recorded pack, in pack order; packs without that
     * array add nothing.
     */
    private List<JSONObject> packed(String kind) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject pack : server.trackerPacks) {
            JSONArray list = pack.optJSONArray(kind);
            for (int i = 0; list != null && i < list.length(); i++) {
                events.add(list.optJSONObject(i));
            }
        }
        return events;
    }
}
