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

import ad.dfp.DfpCallback;
import ad.dfp.DfpManager;
import adcache.AdCacheManager;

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
    /**
     * The book that a start from outside, or a tap on a shelf book being fetched, asked to open;
     * cleared once it is opened.
     */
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
        wps.open.WpsOpenManager.setBridge(wps.open.WpsOpenManager.createBridge(wps.open.WpsOpenManager.LOCAL_BOOK_SRC, application), application);
    }

    /**
     * The start's last step: records the version that ran, so the next start counts as a later one.
     */
    public static void initAPPOnWelcome() {
        SPHelper.getInstance().setString("iReader_version", DeviceInfor.getAppVersionName(application));
        inited = true;
        if (!app.alarm.AlarmLooper.hasInstance()) {
            app.alarm.AlarmLooper.getInstance().addListener(noticeTicker());
            app.alarm.AlarmLooper.getInstance().addListener(new app.alarm.AlarmLoopRunner());
            app.alarm.AlarmLooper.getInstance().start();
        }
    }

    public static void initOnThread() {
        PATH.getWorkDir();
        PATH.getCacheDir();
    }

    /** Loads the splash ads (the cached list, then a fresh one) and the device fingerprint. */
    public static void initAdManager() {
        if (adManagerInited) {
            return;
        }
        adManagerInited = true;
        AdCacheManager.getInstance().start();
        app.tnc2.TncSettings.getInstance().setAppInfo(new app.tnc2.TncAppInfo(getAppContext()));
        app.tnc.TncDependencies.netDepend = app.tnc2.TncSettings.getInstance().getAppInfo();
        new app.net.client.HttpClient.Builder().build().initNetwork(getAppContext(), false, false, new app.tnc2.TncConfig());
        // The tracker's page events come from the Application that the activities report to: the
        // hotfix shell, when the manifest names it, hands on only the callbacks registered before.
        Application trackerApp = currActivity != null && currActivity.get() != null ? currActivity.get().getApplication() : application;
        app.config.Settings trackerSettings = new app.config.Settings(trackerApp);
        app.config.TrackerCore.getInstance().init(trackerApp, trackerSettings,
                new app.config.AppConfig(trackerApp, app.tnc2.TncSettings.getInstance().getAppInfo().getAppId(), Device.SUB_TAG_VALUE),
                new app.config.LifecycleCallbacks());
        DfpManager.getInstance().startRequest(getAppContext(), false, new DfpCallback() {
            @Override
            public void onSuccess(String dfp, String token) {
                LOG.I("dfp", "fingerprint " + dfp);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                LOG.E("dfp", "no fingerprint " + errorCode + ": " + message);
            }
        });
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

    public static android.content.res.Resources getResources() {
        return application.getResources();
    }

    /** Whether the app shows in a split screen; some pages (the scanner) refuse it. */
    public static volatile boolean isInMultiWindowMode;
    /** The screen is upright (comicui: the comic reader keeps it). */
    public static volatile boolean isScreenPortrait = true;
    /** A book was opened whose read time is still to be counted (comicui). */
    public static boolean mNeedRefreshReadTime;
    /** The handler of the screen in front, which takes the app's messages. */
    public static volatile android.os.Handler currHandler;

    public static String getPackageName() {
        return application.getPackageName();
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }

    /** Set when the upload of read-time tasks also reports books added to the shelf. */
    public static boolean needUploadAddBookshelf;
    public static android.app.ProgressDialog progressDialog;

    /** What a progress dialog's owner does when the user cancels it. */
    public interface ProgressCancelListener {
        void onCancel(Object obj);
    }

    /** The same, by the name the backup's dialogs give it. */
    public interface OnDialogCancelListener extends ProgressCancelListener {
    }

    public static void removeMessage(int what) {
        android.os.Handler handler = getCurrHandler();
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    public static void sendEmptyMessage(int what) {
        getCurrHandler().sendEmptyMessage(what);
    }

    public static void sendMessageDelay(int what, Object obj, long delayMillis) {
        android.os.Handler handler = getCurrHandler();
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /** Shows styled text as a toast, as its plain text. */
    public static void showToast(CharSequence msg) {
        showToast(msg.toString());
    }

    /** Shows the text as a toast after the delay. */
    public static void showToast(final int resId, long delayMillis) {
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast(resId);
            }
        }, delayMillis);
    }

    /** The message handler of the activity in front, or the main thread's when it has none. */
    public static android.os.Handler getCurrHandler() {
        Activity activity = getCurrActivity();
        if (activity instanceof com.torbedor.iReader.app.ui.ActivityBase) {
            return ((com.torbedor.iReader.app.ui.ActivityBase) activity).getHandler();
        }
        android.os.Handler handler = currHandler;
        return handler != null ? handler : IreaderApplication.getInstance().getHandler();
    }

    public static void sendMessage(android.os.Message msg) {
        getCurrHandler().sendMessage(msg);
    }

    public static void sendMessage(int what, Object obj) {
        getCurrHandler().sendMessage(getCurrHandler().obtainMessage(what, obj));
    }

    public static void sendMessage(int what, int arg1, int arg2) {
        getCurrHandler().sendMessage(getCurrHandler().obtainMessage(what, arg1, arg2));
    }

    public static void sendMessage(int what, Object obj, android.os.Bundle data) {
        android.os.Message msg = getCurrHandler().obtainMessage(what, obj);
        msg.setData(data);
        sendMessage(msg);
    }

    public static void sendMessage(int what, int arg1) {
        android.os.Message msg = android.os.Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        sendMessage(msg);
    }

    /**
     * A two-button dialog on the front screen; buttonsRes is a string array of the cancel and
     * confirm texts. The listener gets 11 for confirm, 12 for cancel.
     */
    public static void showDialog(String title, String content, int buttonsRes,
                                  com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener listener, Object extra) {
        Activity activity = getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String[] buttons = activity.getResources().getStringArray(buttonsRes);
        com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController controller =
                new com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController();
        controller.setListenerResult(listener);
        controller.showDialog(activity, content, title, null, buttons[0], buttons[1], true);
        sDialogController = controller;
    }

    /** The last two-button dialog, whose listener removeOnDialogEventListener drops. */
    public static com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController sDialogController;

    /** The last two-button dialog tells its listener nothing more (its page has gone). */
    public static void removeOnDialogEventListener() {
        if (sDialogController != null) {
            sDialogController.setListenerResult(null);
        }
    }

    /** As above, with cancel and delete buttons. */
    public static void showDialog(String title, String content,
                                  com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener listener, Object extra) {
        showDialog(title, content, com.vellelor.cata.akmh.R.array.msg_delete_buttons, listener, extra);
    }

    /** The two-button dialog of showDialog (the flag and the last argument are unused here). */
    public static void showDialog_custom(String title, String content, int buttonsRes,
                                         com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener listener, boolean cancelable, Object extra) {
        showDialog(title, content, buttonsRes, listener, extra);
    }

    /**
     * A dialog with the message and an OK button on the activity in front. The listener, when
     * given, gets 11 and extra for OK, 12 and extra when the dialog is closed without it.
     */
    public static void showDialog_OK(String title, String content,
                                     final com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener listener, final Object extra) {
        Activity activity = getCurrActivity();
        if (activity != null && !activity.isFinishing()) {
            new android.app.AlertDialog.Builder(activity).setTitle(title).setMessage(content)
                    .setPositiveButton(android.R.string.ok, listener == null ? null : new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            listener.onEvent(com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener.EVENT_OK, extra);
                        }
                    })
                    .setOnCancelListener(listener == null ? null : new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(android.content.DialogInterface dialog) {
                            listener.onEvent(com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener.EVENT_CANCEL, extra);
                        }
                    }).show();
        }
    }

    /** Starts the activity from the one in front, or as a new task when none is. */
    public static void startActivity(Intent intent) {
        Activity activity = getCurrActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.startActivity(intent);
        } else {
            application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Opens the link in a browser; false when no app can open it. */
    public static boolean openURLByBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        if (intent.resolveActivity(application.getPackageManager()) == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    /**
     * A dialog with the buttons of the array (cancel, then confirm) on the activity in front. A
     * button gives the listener which 1 with true (confirm) or false (cancel) and its position;
     * closing the dialog otherwise gives which 0.
     */
    public static void showDialog(final String title, final String message, final int buttonsResId,
                                  final com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent listener, final Object obj) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Asked from a worker (a server's answer): the dialog shows on the main thread.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showDialog(title, message, buttonsResId, listener, obj);
                }
            });
            return;
        }
        Activity activity = getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String[] buttons = activity.getResources().getStringArray(buttonsResId);
        final int confirm = buttons.length - 1;
        final boolean[] answered = {false};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttons[confirm], new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        answered[0] = true;
                        if (listener != null) {
                            listener.onEvent(1, Boolean.TRUE, obj, confirm);
                        }
                    }
                });
        if (buttons.length > 1) {
            builder.setNegativeButton(buttons[0], new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    answered[0] = true;
                    if (listener != null) {
                        listener.onEvent(1, Boolean.FALSE, obj, 0);
                    }
                }
            });
        }
        builder.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                if (!answered[0] && listener != null) {
                    listener.onEvent(0, Boolean.FALSE, obj, -1);
                }
            }
        });
        builder.show();
    }

    /** A waiting dialog on the activity in front; cancelling it tells the listener. */
    public static void showProgressDialog(String message) {
        showProgressDialog(message, null, null);
    }

    public static void showProgressDialog(String message, final ProgressCancelListener listener, final Object obj) {
        hideProgressDialog();
        Activity activity = getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        progressDialog = new android.app.ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel(obj);
                }
            }
        });
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /** Set when the login page was opened to switch to another user. */
    public static boolean switchUser;

    public static void setSwitchUser(boolean value) {
        switchUser = value;
    }

    /** The day's notices: NoticeManager runs on each tick of the alarm loop and decides the rest. */
    private static app.alarm.AlarmLooper.AlarmLoopListener noticeTicker() {
        final service.notice.NoticeManager notices = new service.notice.NoticeManager(application);
        notices.setNotificationManager((android.app.NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        return new app.alarm.AlarmLooper.AlarmLoopListener() {
            @Override
            public void onAlarm() {
                notices.executeNotice();
            }
        };
    }
}
