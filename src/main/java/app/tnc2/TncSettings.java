/*
 * Holds the remote domain config as one volatile TncConfig that applyData replaces whole. Configs
 * arrive through tncListener: a fresh one is applied and saved to shared preferences, while init
 * and cross-process sync reload the saved copy. The request hooks count failures in a row and ask
 * TncManager to refresh at the config's limit. init must run first, because saving, loading and
 * refreshing all do nothing while context is null.
 */
package app.tnc2;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The remote domain config in force: the app info that the config request sends, the config the
 * servers answered (read into TncConfig), and the host mapping that every request through
 * HttpClient passes.
 */
public class TncSettings {
    public static final String SP_CONFIG = "tnc_config";
    public static final String KEY_DATA = "data";

    /** Told when a config arrives, when the stored one is loaded and when another process syncs. */
    public interface Listener {
        void onConfig(JSONObject data);

        void onInit();

        void onSync();
    }

    /** Counts the requests that go through HttpClient. */
    public interface TncMonitor {
        void onRequest();
    }

    public static TncSettings instance;

    public Context context;
    public boolean debug;
    public boolean mainProcess = true;
    /**
     * Volatile, so every thread sees a newly assigned config at once. applyData and setConfig
     * replace the object rather than edit it.
     */
    public volatile TncConfig config = new TncConfig();
    public TncAppInfo appInfo;
    public TncMonitor tncMonitor;
    /**
     * Failed requests since the last response, guarded by this object's lock through the two
     * request hooks.
     */
    public int errorCount;

    public final Listener tncListener = new Listener() {
        @Override
        public void onConfig(JSONObject data) {
            // Applied before saving, so the new config is in force even when no context exists to
            // save it with.
            applyData(data);
            if (context != null) {
                context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE).edit().putString(KEY_DATA, data.toString()).apply();
            }
        }

        @Override
        public void onInit() {
            loadStored();
        }

        @Override
        public void onSync() {
            loadStored();
        }
    };

    public static synchronized TncSettings getInstance() {
        if (instance == null) {
            instance = new TncSettings();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setConfig(TncConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    public TncConfig getConfig() {
        return config;
    }

    /**
     * Stores the application context; an appInfo given earlier through setAppInfo is kept.
     */
    public void init(Context context, boolean mainProcess) {
        this.context = context.getApplicationContext();
        this.mainProcess = mainProcess;
        if (appInfo == null) {
            appInfo = new TncAppInfo(context);
        }
    }

    public void setAppInfo(TncAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public TncAppInfo getAppInfo() {
        return appInfo;
    }

    public Listener getTncListener() {
        return tncListener;
    }

    public TncMonitor getTncMonitor() {
        return tncMonitor;
    }

    /** The url with its host swapped for the one hostMap gives it; else the url as it is. */
    public String mapUrl(String url) {
        Map<String, String> hostMap = config.hostMap;
        HttpUrl httpUrl = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
        if (hostMap == null || httpUrl == null || !hostMap.containsKey(httpUrl.host())) {
            return url;
        }
        return httpUrl.newBuilder().host(hostMap.get(httpUrl.host())).build().toString();
    }

    /** After reqErrLimit failed requests in a row, the config is fetched again. */
    public synchronized void onRequestError(Request request, Exception e) {
        // Example: with reqErrLimit 3, the third failure in a row resets the count and triggers
        // refresh. A response in between restarts the count at zero.
        if (++errorCount >= config.reqErrLimit && context != null) {
            errorCount = 0;
            TncManager.getInstance(context).refresh();
        }
    }

    public synchronized void onRequestDone(Request request, Response response) {
        // Any response, whatever its status code, resets the count.
        if (response != null) {
            errorCount = 0;
        }
    }

    public void loadStored() {
        if (context == null) {
            return;
        }
        String stored = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE).getString(KEY_DATA, null);
        try {
            // With nothing stored, or a stored value that fails to parse, the config in force
            // stays as it is.
            if (stored != null) {
                applyData(new JSONObject(stored));
            }
        } catch (Exception e) {
        }
    }

    /** Reads the answer's data into a new TncConfig; keys absent keep their defaults. */
    public void applyData(JSONObject data) {
        // Defaults come from a new TncConfig, not from the config in force, so a key the answer
        // omits falls back to TncConfig's own default.
        TncConfig c = new TncConfig();
        c.localEnable = data.optBoolean("localEnable", c.localEnable);
        c.probeEnable = data.optBoolean("probeEnable", c.probeEnable);
        JSONObject filter = data.optJSONObject("hostFilter");
        if (filter != null) {
            c.hostFilter = new HashMap<>();
            for (Iterator<String> keys = filter.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optInt gives 0 for a value that isn't a number.
                c.hostFilter.put(key, filter.optInt(key));
            }
        }
        JSONObject map = data.optJSONObject("hostMap");
        if (map != null) {
            c.hostMap = new HashMap<>();
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                c.hostMap.put(key, map.optString(key));
            }
        }
        c.reqToTimeout = data.optInt("reqToTimeout", c.reqToTimeout);
        c.reqToRetry = data.optInt("reqToRetry", c.reqToRetry);
        c.reqToBackoff = data.optInt("reqToBackoff", c.reqToBackoff);
        c.reqErrLimit = data.optInt("reqErrLimit", c.reqErrLimit);
        c.reqErrRetry = data.optInt("reqErrRetry", c.reqErrRetry);
        c.reqErrBackoff = data.optInt("reqErrBackoff", c.reqErrBackoff);
        c.updateInterval = data.optInt("updateInterval", c.updateInterval);
        c.updateRandom = data.optInt("updateRandom", c.updateRandom);
        c.httpBlack = data.optString("httpBlack", c.httpBlack);
        c.version = data.optInt("version", c.version);
        // Stamped with the local time the data was applied, reloads from storage included.
        c.lastUpdate = System.currentTimeMillis();
        // One assignment to the volatile field, so readers see either the whole old config or the
        // whole new one.
        config = c;
    }
}
