package com.torbedor.iReader.app;

import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import android.os.Handler;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;

/**
 * The app's static front: its context, the current activity, and the steps of its start.
 */
public class APP {
    public static Activity welcomeActivity;
    public static volatile boolean sIsFontground;
    public static Application application;
    public static WeakReference<Activity> currActivity;
    public static volatile boolean inited;
    public static volatile boolean adManagerInited;
    public static boolean receiversRegistered;
    public static WebView timerWebView;
    /** The book that a start from outside asked to open; cleared once it is opened. */
    public static String openBookPath;

    public static Context getAppContext() {
        return application;
    }

    public static void onApplicationAttachBaseContext(Application app) {
        application = app;
    }

    public static void onApplicationCreated(Application app) {
        application = app;
        PluginManager.init();
    }

    public static Activity getCurrActivity() {
        return currActivity == null ? null : currActivity.get();
    }

    public static void setCurrActivity(Activity activity) {
        currActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public static String getString(int resId) {
        return application.getString(resId);
    }

    public static void showToast(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(application, msg, Toast.LENGTH_SHORT).show();
        } else {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
        }
    }

    public static void initBEvent() {
        BEvent.init(application);
    }

    public static void initPlugin() {
        PluginManager.init();
    }

    /**
     * The start's last step: records the version that ran, so the next start counts as a later one.
     */
    public static void initAPPOnWelcome() {
        SPHelper.getInstance().setString("iReader_version", DeviceInfor.getAppVersionName(application));
        inited = true;
    }

    public static void initOnThread() {
        PATH.getWorkDir();
        PATH.getCacheDir();
    }

    public static void initAdManager() {
        adManagerInited = true;
    }

    /** Third-party splash ads, as the server's config switched them on. */
    public static boolean enableThirdAdNotConsideringTime() {
        return SPHelper.getInstance().getBoolean("third_ad_enable", false);
    }

    /** Whether now lies in the configured third-party ad hours (0 to 24 by default). */
    public static boolean isInThirdTime() {
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        return hour >= SPHelper.getInstance().getInt("third_ad_start_hour", 0)
                && hour < SPHelper.getInstance().getInt("third_ad_end_hour", 24);
    }

    public static boolean isInited() {
        return inited;
    }

    public static boolean isMainProcess() {
        return application.getPackageName().equals(Application.getProcessName());
    }

    public static void pauseWebViewTimers() {
        getTimerWebView().pauseTimers();
    }

    public static void resumeWebViewTimers() {
        getTimerWebView().resumeTimers();
    }

    private static WebView getTimerWebView() {
        if (timerWebView == null) {
            timerWebView = new WebView(application);
        }
        return timerWebView;
    }

    /**
     * From Android N on, a connectivity change reaches only receivers registered at run time.
     */
    public static void registerBroadcastReceiversIfAboveAndroidN(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || receiversRegistered) {
            return;
        }
        receiversRegistered = true;
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        Device.init();
                        LOG.I("APP", "net type " + Device.netType);
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        });
    }

    public static void clearBookStatus() {
        openBookPath = null;
    }

    /** The handler that app messages go to: the front screen's, else the application's. */
    public static Handler currHandler;

    public static Handler getCurrHandler() {
        return currHandler != null ? currHandler : IreaderApplication.getInstance().getHandler();
    }

    public static void sendEmptyMessage(int what) {
        getCurrHandler().sendEmptyMessage(what);
    }

    public static void sendMessageDelay(int what, Object obj, long delayMillis) {
        Handler handler = getCurrHandler();
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * A two-button dialog on the front screen; the buttons' texts come from the array (cancel,
     * confirm) and the listener gets 11 for confirm, 12 for cancel.
     */
    public static void showDialog(String title, String content, int buttonsArrayId, IDefaultFooterListener listener, Object tag) {
        Activity activity = getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String[] buttons = activity.getResources().getStringArray(buttonsArrayId);
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(listener);
        controller.showDialog(activity, content, title, null, buttons[0], buttons[buttons.length - 1], true);
    }
}
