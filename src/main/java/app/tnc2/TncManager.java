/*
 * Fetches remote app configuration by trying the configured servers in order until one returns
 * JSON whose "message" is "success". It then saves the refresh time in SharedPreferences and hands
 * the "data" object to the TncSettings listener. refreshWithPolicy and refreshIfDue throttle by
 * elapsed time, and startRefresh uses the requesting flag so one fetch runs at a time on a
 * two-thread pool. The outcome is posted as MSG_SUCCESS or MSG_FAILURE to a main-looper handler,
 * whose handleMessage clears the busy flags. Instances created outside the main process never
 * fetch; they only call the listener's onSync, at most hourly.
 */
package app.tnc2;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.sdk.component.net.utils.Logger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.net.callback.ResponseCallback;
import app.net.client.HttpClient;
import app.net.client.NetResponse;
import app.util.CallbackHandler;
import app.util.NetworkUtils;
import app.util.ProcessUtils;
import net.lorvania.GetExecutor;
import net.lorvania.NetExecutor;

public class TncManager implements CallbackHandler.Callback  {

    public static final String TAG = "AppConfig";
    public static final String SP_NAME = "ss_app_config";
    public static final String KEY_LAST_REFRESH_TIME = "last_refresh_time";
    public static TncManager instance;
    public final Context context;
    /**
     * Set at creation from ProcessUtils.isMainProcess; true selects the fetching path, false the
     * sync-only path.
     */
    public final boolean async;
    public volatile boolean forceRefresh = false;
    /**
     * While true, the next refreshIfDue zeroes both timestamps so the interval checks pass at
     * once; setForceRefresh sets it back to true.
     */
    public boolean firstLoad = true;
    public HttpClient httpClient;
    /**
     * Set by doRequest and cleared in handleMessage; while true, refreshIfDue returns immediately.
     */
    public boolean refreshing = false;
    public static final int MSG_SUCCESS = 101;
    public static final int MSG_FAILURE = 102;
    /**
     * Milliseconds of the last success, restored from preferences by init; in the sync-only path,
     * the last onSync call.
     */
    public long lastRefreshTime = 0;
    public long lastRequestTime = 0;
    public ThreadPoolExecutor executor = null;
    /**
     * Guards startRefresh so a second fetch cannot begin until handleMessage or the doRequest
     * error path resets it.
     */
    public AtomicBoolean requesting = new AtomicBoolean(false);
    public volatile boolean initialized = false;
    public final CallbackHandler handler = new CallbackHandler(Looper.getMainLooper(), this);

    public TncManager(Context c, boolean async) {
        context = c;
        this.async = async;
    }

    /**
     * Always returns false; the result reaches callers only through the posted message. An empty
     * server list fails at once without a network call.
     */
    private boolean tryRefresh() {
        final String[] configServers = getConfigServers2();
        if (configServers != null && configServers.length != 0) {
            requestServer(0);
        } else {
            sendMessage(MSG_FAILURE);
        }
        return false;
    }

    private String buildUrl(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        } else {
            // The host is placed between the https scheme and the fixed path; an empty host yields
            // null.
            return "https://" + host + "/get_domains/v4/";
        }
    }

    private void addCommonParams(GetExecutor request) {
        if (request == null) {
            return;
        }
        Address address = null;
        if (TncSettings.getInstance().getAppInfo() != null) {
            address = TncSettings.getInstance().getAppInfo().getLocationAdress(context);
        }
        // Location parameters are added only when both latitude and longitude are present; the
        // city is URI-encoded.
        if (address != null && address.hasLatitude() && address.hasLongitude()) {
            request.addQueryParam("latitude", "" + address.getLatitude());
            request.addQueryParam("longitude", "" + address.getLongitude());
            String city = address.getLocality();
            if (!TextUtils.isEmpty(city)) {
                request.addQueryParam("city", Uri.encode(city));
            }

        }
        if (forceRefresh) {
            request.addQueryParam("force", "1");
        }

        String arch = "";
        // Before API 21 the single CPU_ABI is used, otherwise the first SUPPORTED_ABIS entry; if
        // reading it throws, the abi parameter is omitted.
        try {
            if (Build.VERSION.SDK_INT < 21) {
                arch = Build.CPU_ABI;
            } else {
                arch = Build.SUPPORTED_ABIS[0];
            }
            request.addQueryParam("abi", arch);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        if (TncSettings.getInstance().getAppInfo() != null) {
            request.addQueryParam("aid",  "" + TncSettings.getInstance().getAppInfo().getAid());
            request.addQueryParam("device_platform",  TncSettings.getInstance().getAppInfo().getPlatform());
            request.addQueryParam("channel",  TncSettings.getInstance().getAppInfo().getChannel());
            request.addQueryParam("version_code",  "" + TncSettings.getInstance().getAppInfo().getVersionCode());
            request.addQueryParam("custom_info_1",  TncSettings.getInstance().getAppInfo().getDid());
        }
    }

    /**
     * Walks the server list recursively. For example, with two hosts, the first failing calls
     * requestServer(1); if that fails too, requestServer(2) finds the index out of range and posts
     * MSG_FAILURE. An empty host ends the walk with failure instead of skipping to the next.
     */
    private void requestServer(final int index) {
        final String[] configServers = getConfigServers2();
        if (configServers == null || configServers.length <= index) {
            sendMessage(MSG_FAILURE);
            return;
        }
        final String host = configServers[index];
        if (TextUtils.isEmpty(host)) {
            sendMessage(MSG_FAILURE);
            return;
        }
        try {
            final String url = buildUrl(host);
            if (TextUtils.isEmpty(url)) {
                sendMessage(MSG_FAILURE);
                return;
            }

            GetExecutor request = getHttpClient().newCall();
            request.setUrl(url);
            addCommonParams(request);
            // The callbacks run on the HTTP client's thread, so the retries and messages they
            // trigger start there.
            request.enqueue(new ResponseCallback() {
                @Override
                public void onFailure(NetExecutor request, IOException e) {
                    retryFromIndex(TncManager.this, index + 1);
                }

                @Override
                public void onResponse(NetExecutor request, NetResponse response) {
                    boolean success = false;
                    if (response != null && response.isSuccessful()) {
                        String s = null;
                        JSONObject o = null;
                        try {
                            // Parses response.getUrl() into the JSONObject; a parse failure leaves
                            // o null and moves on to the next host.
                            o = new JSONObject(response.getUrl());
                        } catch (Exception e) {

                        }

                        if (o == null) {
                            retryFromIndex(TncManager.this, index + 1);
                        } else {
                            try {
                                s = o.getString("message");
                            } catch (Exception e) {
                            }
                            if (!"success".equals(s)) {
                                retryFromIndex(TncManager.this, index + 1);
                            } else {
                                try {
                                    // applyConfig throws if "data" is missing, which the catch
                                    // below turns into a retry on the next host.
                                    success = applyConfig(TncManager.this, o);
                                    if (success) {
                                        sendMessageStatic(TncManager.this, MSG_SUCCESS);
                                    } else {
                                        retryFromIndex(TncManager.this, index + 1);
                                    }
                                } catch (Exception e) {
                                    retryFromIndex(TncManager.this, index + 1);
                                }
                            }
                            return;
                        }
                    } else {
                        retryFromIndex(TncManager.this, index + 1);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.OooO00o(TAG, "try app config exception: " + e);
            // Setup failures retry the next host synchronously on the current thread.
            requestServer(index + 1);
        }
    }


    /**
     * Only the first call's context is used: its application context is kept, and its process
     * decides async; later contexts are ignored.
     */
    public static TncManager getInstance(Context context) {
        synchronized (TncManager.class) {
            if (instance == null) {
                boolean async = ProcessUtils.isMainProcess(context);
                instance = new TncManager(context.getApplicationContext(), async);
            }
            return instance;
        }
    }

    /**
     * Built on first use with 10-second connect, read and write timeouts, then reused.
     */
    private HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }


    /**
     * A String must be non-empty with "message" equal to "success"; a JSONObject is trusted as
     * already checked; any other type returns false. The lastRefreshTime field is not touched
     * here; handleMessage updates it on MSG_SUCCESS.
     */
    private boolean parseResponse(final Object httpResponse) throws Exception {
        JSONObject root = null;
        if (httpResponse instanceof String) {
            String jsonString = (String) httpResponse;
            if (TextUtils.isEmpty(jsonString)) {
                return false;
            }
            root = new JSONObject(jsonString);
            String s = root.getString("message");
            if (!"success".equals(s)) {
                return false;
            }
        } else if (httpResponse instanceof JSONObject) {
            root = (JSONObject) httpResponse;
        }
        if (root == null) {
            return false;
        }
        JSONObject data = root.getJSONObject("data");
        synchronized (this) {
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(KEY_LAST_REFRESH_TIME, System.currentTimeMillis());
            // apply() writes asynchronously, so the saved time may reach disk after this returns.
            edit.apply();
        }
        if (TncSettings.getInstance().getTncListener() != null) {
            TncSettings.getInstance().getTncListener().onConfig(data);
        }
        return true;
    }

    /**
     * Does nothing before getInstance has been called. In the main process, passing true selects
     * the shorter 3-hour interval in refreshIfDue.
     */
    public static void onNetworkChanged(Context c) {
        if (instance != null) {
            if (ProcessUtils.isMainProcess(c)) {
                instance.refreshWithPolicy(true);
            } else {
                instance.refresh();
            }
        }
    }

    private void sendMessage(int msgId) {
        if (handler != null) {
            handler.sendEmptyMessage(msgId);
        }
    }

    private void refreshIfDue(boolean wifiConnected) {
        if (refreshing) {
            return;
        }
        long now = System.currentTimeMillis();

        if (firstLoad) {
            firstLoad = false;
            lastRequestTime = lastRefreshTime = 0;
        }

        // 3 × 3600 × 1000 = 10,800,000 ms (3 h) when the flag is true, 43,200,000 ms (12 h)
        // otherwise. For example, a success 4 h ago passes with true but returns with false.
        long interval = wifiConnected ? (3 * 3600 * 1000) : (12 * 3600 * 1000);
        if (now - lastRefreshTime <= interval) {
            return;
        }
        // At least 2 minutes (120,000 ms) must separate fetch starts; lastRequestTime is set only
        // when a network was available.
        if (now - lastRequestTime <= (2 * 60 * 1000)) {
            return;
        }
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
        // Before initialization a request is started even without a network; it then reports failure
        if (!initialized || networkAvailable) {
            startRefresh(networkAvailable);
        }
    }
    public static void retryFromIndex(TncManager manager, int index) {
        manager.requestServer(index);
    }

    public static boolean applyConfig(TncManager manager, final Object httpResponse) throws Exception {
        return manager.parseResponse(httpResponse);
    }
    public static void sendMessageStatic(TncManager manager, int msgId) {
        manager.sendMessage(msgId);
    }


    /**
     * Runs on the main thread. Only success advances lastRefreshTime, so after a failure just the
     * 2-minute request gap throttles retries. firstLoad is still true here only if setForceRefresh
     * ran while a fetch was in progress, because refreshIfDue then returned early without clearing
     * it; a new refresh follows.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SUCCESS:
                refreshing = false;
                lastRefreshTime = System.currentTimeMillis();
                Logger.OooO00o("TNCManager", "doRefresh, succ");
                requesting.set(false);
                if (firstLoad) {
                    refresh();
                }
                break;
            case MSG_FAILURE:
                refreshing = false;
                requesting.set(false);
                if (firstLoad) {
                    refresh();
                }
                Logger.OooO00o("TNCManager", "doRefresh, error");
                break;
        }
    }

    public boolean startRefresh(final boolean async) {
        Logger.OooO00o("TNCManager", "doRefresh: updating state " + requesting.get());
        // Returns false without scheduling if another fetch has not yet reported back.
        if (!requesting.compareAndSet(false, true)) {
            Logger.OooO00o("TNCManager", "doRefresh, already running");
            return false;
        }
        if (async) {
            lastRequestTime = System.currentTimeMillis();
        }
        ThreadPoolExecutor exec = getExecutor();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(async);
            }
        });
        return true;
    }

    /**
     * Never returns null; a missing app info or an empty list gives an empty array.
     */
    public String[] getConfigServers2() {
        String[] configServers = null;
        if (TncSettings.getInstance().getAppInfo() != null) {
            configServers = TncSettings.getInstance().getAppInfo().getConfigServers();
        }
        if (configServers == null || configServers.length <= 0) {
            return new String[] {};
        } else {
            return configServers;
        }
    }

    public ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // Two threads with an unbounded queue; the core threads exit after 20 seconds idle.
            executor = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Ignores repeated values. A change sets firstLoad so the next check skips the interval
     * limits, and it adds or drops force=1 on later requests.
     */
    public void setForceRefresh(boolean forceRefresh) {
        if (forceRefresh == this.forceRefresh) {
            return;
        }
        this.forceRefresh = forceRefresh;

        firstLoad = true;
        refresh();
    }

    /**
     * Limited to once per 3,600,000 ms (1 h). The time is stored before the listener runs, so a
     * listener exception still counts as a sync and is swallowed.
     */
    public synchronized void syncConfig() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime <= 3600 * 1000) {
            return;
        }
        lastRefreshTime = now;
        try {
            if (TncSettings.getInstance().getTncListener() != null) {
                TncSettings.getInstance().getTncListener().onSync();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns immediately on the main thread. The main process initializes; other processes sync.
     */
    public void refreshOnForeground() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        try {
            if (async) {
                init();
            } else {
                syncConfig();
            }
        } catch (Throwable t) {
        }
    }


    /**
     * Runs once per instance; the initialized flag also lets refreshIfDue start a fetch without a
     * network before this has run.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Restore the last refresh time, capped at the current time
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        long savedRefreshTime = sp.getLong(KEY_LAST_REFRESH_TIME, 0L);
        long now = System.currentTimeMillis();
        // For example, a saved value later than the current clock is replaced by the current time,
        // so the interval checks never see a future refresh.
        if (savedRefreshTime > now) {
            savedRefreshTime = now;
        }

        lastRefreshTime = savedRefreshTime;

        if (TncSettings.getInstance().getTncListener() != null) {
            TncSettings.getInstance().getTncListener().onInit();
        }
    }


    public void refresh() {
        refreshWithPolicy(false);
    }


    public synchronized void refreshWithPolicy(final boolean wifiConnected) {
        if (async) {
            refreshIfDue(wifiConnected);
        } else {
            // Other processes only sync once, on the thread pool
            if (lastRefreshTime <= 0) {
                try {
                    ThreadPoolExecutor exec = getExecutor();
                    exec.execute(new Runnable() {
                        @Override
                        public void run() {
                            syncConfig();
                        }
                    });
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Runs on the pool. The parameter is the network state passed by refreshIfDue; false posts
     * failure without any request. init runs first so lastRefreshTime is restored before the
     * outcome is handled.
     */
    public void doRequest(boolean async) {
        Logger.OooO00o("TNCManager", "doRefresh, actual request");
        init();
        refreshing = true;
        if (!async) {
            handler.sendEmptyMessage(MSG_FAILURE);
        } else {
            try {
                tryRefresh();
            } catch (Exception e) {
                // An exception here posts no message, so the busy flags are reset directly to
                // allow the next startRefresh.
                refreshing = false;
                requesting.set(false);
            }
        }
    }

}
