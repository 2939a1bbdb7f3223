package app.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.embedapplog.util.UriConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker's stored state (event sequence, session date and number, device key) and the
 * settings that the server's config gives (session gap, AB, event block list).
 */
public class Settings {
    public final Context context;
    public final SharedPreferences prefs;
    public final ConfigStore configStore = new ConfigStore();

    public Settings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("tracker_settings", Context.MODE_PRIVATE);
    }

    public int getDeviceFlag() {
        return prefs.getInt("device_flag", 0);
    }

    public boolean isDebug() {
        return prefs.getBoolean("debug", false);
    }

    /** Events are handled in the app's main process; other processes hand them over. */
    public boolean isWorkerEnabled() {
        String process = Application.getProcessName();
        return process == null || process.equals(context.getPackageName());
    }

    /** A pause longer than this ends the session (config session_interval, in seconds). */
    public long getSessionGap() {
        return configStore.getConfig().optLong("session_interval", 30L) * 1000L;
    }

    public boolean isAbEnabled() {
        return configStore.getConfig().optBoolean("ab_enable", false);
    }

    public boolean isSessionEnabled() {
        return configStore.getConfig().optBoolean("play_session_enable", false);
    }

    /**
     * Drops the events whose names the config blocks, and tells whether the rest are to be packed
     * now: true unless the config batches events (batch_events), and then when a page event or a
     * session end is among them.
     */
    public boolean applyEventFilter(ArrayList<BaseEvent> events) {
        JSONArray blocked = configStore.getConfig().optJSONArray("event_block_list");
        boolean now = !configStore.getConfig().optBoolean("batch_events", false) && !events.isEmpty();
        for (Iterator<BaseEvent> it = events.iterator(); it.hasNext(); ) {
            BaseEvent event = it.next();
            String name = event instanceof EventLog ? ((EventLog) event).getTag() : event.getEventName();
            boolean drop = false;
            for (int i = 0; blocked != null && i < blocked.length(); i++) {
                drop |= blocked.optString(i).equals(name);
            }
            if (drop) {
                it.remove();
            } else if (event instanceof DanmuNetworkCheck || event instanceof AppEvent) {
                now = true;
            }
        }
        return now;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public long getSessionSeq() {
        return prefs.getLong("event_seq", 0L);
    }

    public void saveSeq(long seq) {
        prefs.edit().putLong("event_seq", seq).apply();
    }

    public String getSessionDate() {
        return prefs.getString("session_date", "");
    }

    public int getSessionNo() {
        return prefs.getInt("session_no", 0);
    }

    public void saveSession(String date, int sessionNo) {
        prefs.edit().putString("session_date", date).putInt("session_no", sessionNo).apply();
    }

    /** A random key made once and kept. */
    public String getDeviceKey() {
        String key = prefs.getString("device_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("device_key", key).apply();
        }
        return key;
    }

    /** The server's config as last fetched, and when. */
    public class ConfigStore {
        public JSONObject getConfig() {
            try {
                return new JSONObject(prefs.getString("config", "{}"));
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        public long getLastRequestTime() {
            return prefs.getLong("config_time", 0L);
        }

        /** The aid that the config was fetched for. */
        public String getAppId() {
            return prefs.getString("config_aid", null);
        }

        public void saveConfig(JSONObject config) {
            String aid = TrackerCore.getInstance().getAppConfig().getAppId();
            prefs.edit().putString("config", config.toString()).putString("config_aid", aid)
                    .putLong("config_time", System.currentTimeMillis()).apply();
        }

        /** The log host that the config names, or null for the default addresses. */
        public UriConfig getUriConfig() {
            String host = getConfig().optString("log_host", "");
            return host.isEmpty() ? null : new UriConfig("http://" + host);
        }
    }
}
