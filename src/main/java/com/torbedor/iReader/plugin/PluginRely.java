package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.book.BookHolder;
import download.DownloadManager;
import router.ActivityNavigator;
import http.HttpEvent;
import http.HttpEventListener;

/**
 * What the app lends to its plugins and plugin-style pages: the server's base address, HTTP
 * fetches, page opening and the command channel that server-sent actions run through.
 */
public class PluginRely {
    /** The server's base address; URL.setHost keeps it in step with the host setting. */
    public static String URL_BASE_PHP = URL.URL_BASE_PHP;
    public static final String KEY_ACCOUNT_FIRST_LOAD = "account_first_load";
    public static final long QUICK_CLICK_MILLIS = 500;

    /** Bodies of cached fetches, by address. */
    public static long lastClickTime = -QUICK_CLICK_MILLIS;

    /**
     * Receives a fetch's result: 5 with the body text, 0 with a failure message; the tag given
     * to getUrlString comes back as the one extra argument.
     */
    public interface IPluginHttpListener {
        <T> void onHttpEvent(int eventType, Object data, Object... args);
    }

    public static void showToast(String msg) {
        com.torbedor.iReader.app.APP.showToast(msg);
    }

    public static void showToast(int resId) {
        com.torbedor.iReader.app.APP.showToast(resId);
    }

    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    /** Adds the signature of the parameters, as the server's signed endpoints ask. */
    public static void addSignParam(Map<String, String> params) {
        params.put("sign", URL.sign(params));
    }

    public static void getUrlString(boolean useCache, String url, IPluginHttpListener listener, Object tag) {
        getUrlString(useCache ? NetProxy.CacheMode.CACHE_ELSE_NET.getRequstType() : NetProxy.CacheMode.NET_ONLY.getRequstType(), url, listener, tag);
    }

    /**
     * Fetches the address as text on a worker thread; with CACHE_ELSE_NET a body fetched before
     * answers from the disk cache.
     */
    public static void getUrlString(int requestType, final String url, final IPluginHttpListener listener, final Object tag) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (listener != null && (eventType == HttpChannel.EVENT_STRING || eventType == HttpChannel.EVENT_ERROR)) {
                    listener.onHttpEvent(eventType, data, tag);
                }
            }
        });
        channel.requestUrl(url, requestType, 1);
    }

    /**
     * Runs a server-sent action command ({"Action": ..., "Data": {...}}) as the web pages' command
     * channel does. "download" puts the book (Data: bookId, bookName, bookType, fileName, downloadUrl) on
     * the shelf through the download manager, and keeps the end of a limited-free book's free
     * time (Data: discount_end_time, epoch seconds); other actions are not known to this build.
     */
    public static void invokeJavascriptActionDoCommend(String command) {
        try {
            JSONObject json = new JSONObject(command);
            JSONObject data = json.optJSONObject("Data");
            if (!"download".equalsIgnoreCase(json.optString("Action")) || data == null) {
                LOG.E("PluginRely", "unknown command " + json.optString("Action"));
                return;
            }
            BookHolder holder = new BookHolder();
            holder.bookId = data.optInt("bookId");
            holder.bookName = data.optString("bookName");
            holder.bookType = data.optInt("bookType");
            holder.downUrl = data.optString("downloadUrl");
            holder.bookPath = PATH.getBookDir() + new java.io.File(data.optString("fileName", holder.bookId + ".txt")).getName();
            if (data.optLong("discount_end_time") > 0) {
                app.shelf.FreeLimitManager.getInstance().putExpireTime(String.valueOf(holder.bookId), data.optLong("discount_end_time"));
            }
            DownloadManager.getInstance().addTask(new CloudDownload(holder));
            DownloadManager.getInstance().startTask(holder.bookPath);
        } catch (JSONException e) {
            LOG.E("PluginRely", "bad command", e);
        }
    }

    /**
     * Runs a web page's command: "pay" (Data: the order's wallet fields) goes to QQ pay, "share"
     * (Data: bookId, pos) shares that shelf book and tells the page; others as above.
     */
    public static void invokeJavascriptActionDoCommend(android.webkit.WebView webView, String command) {
        try {
            JSONObject json = new JSONObject(command);
            JSONObject data = json.optJSONObject("Data");
            if ("pay".equalsIgnoreCase(json.optString("Action")) && data != null) {
                app.order.PayTask task = new app.order.QqPayTask();
                task.initFormJson(data);
                task.exec();
            } else if ("share".equalsIgnoreCase(json.optString("Action")) && data != null) {
                new app.share.WebShare(webView).shareBook(com.torbedor.iReader.DB.DBAdapter.getInstance().queryBookID(data.optInt("bookId")),
                        APP.getCurrActivity(), data.optString("pos"));
            } else {
                invokeJavascriptActionDoCommend(command);
            }
        } catch (JSONException e) {
            LOG.E("PluginRely", "bad command", e);
        }
    }

    /**
     * Whether the signed-in account's first load (its cloud shelf) has already been done on this
     * install.
     */
    public static boolean hasAccountFirstLoad() {
        return SPHelper.getInstance().getBoolean(KEY_ACCOUNT_FIRST_LOAD, false);
    }

    /** True for a second click within half a second of the last. */
    public static boolean inQuickClick() {
        long now = SystemClock.elapsedRealtime();
        boolean quick = now - lastClickTime < QUICK_CLICK_MILLIS;
        lastClickTime = now;
        return quick;
    }

    public static void startActivityOrFragment(Activity activity, String url, Bundle arguments) {
        ActivityNavigator.openUrl(activity, url, arguments);
    }

    /** As startActivityOrFragment; a request code of -1 asks for no result. */
    public static void startActivityOrFragmentForResult(Activity activity, String url, Bundle arguments, int requestCode, boolean animate) {
        ActivityNavigator.startFragment(animate, activity, url, arguments, requestCode, false);
    }

    /** The reader page's colours: dark text on a light page, or in night mode light text on a dark one. */
    public static com.torbedor.iReader.read.Core.RenderConfig getRenderConfig() {
        return com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isNightMode()
                ? new com.torbedor.iReader.read.Core.RenderConfig(0xFF1E1E1E, 0xFF8C8C8C)
                : new com.torbedor.iReader.read.Core.RenderConfig(0xFFF6F1E7, 0xFF222222);
    }

    public static android.content.Context getAppContext() {
        return APP.getAppContext();
    }

    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    public static void clickEvent(Map<String, String> params, boolean realTime, Object tag) {
        BEvent.event("click " + params);
    }

    /** The client's version number (p3), which servers and pages compare against. */
    public static String getP3() {
        return String.valueOf(com.torbedor.iReader.app.DeviceInfor.getAppVersionCode(com.torbedor.iReader.app.APP.getAppContext()));
    }
    /** The sleep timer's listener: the time left each second, and the end. */
    public interface ProxyAlarmClockCallback {
        void clockTimer(long remainingMillis);

        void clockTimerFinish();
    }

    private static final java.util.List<ProxyAlarmClockCallback> sAlarmClockCallbacks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final android.os.Handler sClockHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /** The uptime at which the sleep timer ends; 0 while none runs. */
    private static long sClockEnd;
    private static final Runnable sClockTick = new Runnable() {
        @Override
        public void run() {
            long left = getClockingTime();
            if (left <= 0) {
                sClockEnd = 0;
                for (ProxyAlarmClockCallback callback : sAlarmClockCallbacks) {
                    callback.clockTimerFinish();
                }
                return;
            }
            for (ProxyAlarmClockCallback callback : sAlarmClockCallbacks) {
                callback.clockTimer(left);
            }
            sClockHandler.postDelayed(this, Math.min(1000, left));
        }
    };

    public static java.util.List<ProxyAlarmClockCallback> getAlarmClockCallbacks() {
        return sAlarmClockCallbacks;
    }

    public static void addClockTimerCallback(ProxyAlarmClockCallback callback) {
        sAlarmClockCallbacks.add(callback);
    }

    public static void removeClockTimerCallback(ProxyAlarmClockCallback callback) {
        sAlarmClockCallbacks.remove(callback);
    }

    /** Starts (or restarts) the sleep timer: a countdown on the main looper, a tick a second. */
    public static void startAlarmClock(long millis) {
        sClockHandler.removeCallbacks(sClockTick);
        sClockEnd = SystemClock.uptimeMillis() + millis;
        sClockTick.run();
    }

    public static void cancelAlarmClock() {
        sClockHandler.removeCallbacks(sClockTick);
        sClockEnd = 0;
    }

    /** The sleep timer's time left in ms; 0 when none runs. */
    public static long getClockingTime() {
        return sClockEnd == 0 ? 0 : Math.max(0, sClockEnd - SystemClock.uptimeMillis());
    }

    /** Hears a voice chapter's order. */
    public interface OnOrderListener {
    }

    /* The comic reader's calls (comicui). */

    /** The book detail page is to reload (a chapter was bought). */
    public static boolean mRefreshBookDetail;

    public static boolean isLoginSuccess() {
        return com.torbedor.iReader.account.Account.getInstance().isLogin();
    }

    public static void login(Activity activity) {
        login.LoginHelper.login(activity, null);
    }

    /** The app's page transition after a start (none here). */
    public static void overridePendingTransition() {
    }

    public static void showEvent(Map<String, String> params, boolean realTime, Object tag) {
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.showEvent(params, realTime, tag);
    }
}
