package com.vellelor.cata.akmh;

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
        host = new AppHost();
        server = Backend.start();
    }

    @AfterClass
    public static void stop() {
        Backend.stop();
    }

    @Test
    public void eventsFromBeforeTheStartAndPagesArePostedInPacksWithRisingNumbers() throws Exception {
        Backend.write("tracker_settings.json", "{'1': {'session_interval': 1}}");
        TrackerCore.postEvent(new EventLog("umeng", "before_init", "shelf", 5000000000L, 0L, null));
        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        assertTrue(host.current() instanceof ActivityBookShelf);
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
        long launchSeq = packed("launch").get(0).getLong("tea_event_index");
        assertTrue(launchSeq < page.getLong("tea_event_index"));
        assertEquals("1", server.trackerPacks.get(0).getJSONObject("header").getString("aid"));

        // Settings are fetched at most once every 6 h.
        assertFalse(new RemoteConfigRequest(TrackerCore.getInstance()).sendRequest());
        assertEquals(1, server.hits("/service/2/log_settings/"));
    }

    private JSONObject shelfPage() {
        for (JSONObject page : packed("page")) {
            if (ActivityBookShelf.class.getName().equals(page.optString("page_key"))) {
                return page;
            }
        }
        return null;
    }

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
