/*
 * Shows the launch screen and decides when to leave it for the bookshelf, a scheme target or a
 * book. Each startup step is a bit, and the move happens only when every bit in requiredFlags is
 * also in doneFlags. onCreate chooses the splash view and fills requiredFlags, then starts
 * initThread, which blocks on readyLatch. onAttachedToWindow runs the privacy dialog and
 * permission steps, and these end in initAfterPermissions, which releases the latch. The thread
 * then builds the bookshelf intent, sets the login bit and sends MSG_BOOK_OPEN, which
 * dispatchMessage turns into the launch. The activity also overrides resources, theme, class
 * loader, services and inflater so that they resolve through the IreaderApplication instance.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyeTool;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.nocket.service.NocketService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import bookopen.BookOpener2;

import usertrack.UserTracker;

import thirdlogin.LoginCallback;
import thirdlogin.ShareParams;
import thirdlogin.ThirdPartyLogin;

import app.core.IdeaCallbacks;
import app.core.LaunchHelper;

import app.shelf.SchemeHelper;

import splashad.SplashAdReporter;

import app.notes.BookCoverHelper;

import download.DownloadStarter;

import servicecompat.AppContextHolder;

import digest.FileDigest;

import launchtrace.StartupTracker;

import common.StringUtil;

import common.DeviceConfig;

import systemui.SystemUiHelper;

import toast.CartoonToastHelper;

import app.avatarframe.TextLineCacheFixer;

import permission.PermissionHelper;

import privacy.LoginFeatureSwitch;

import app.delayed.DelayedRunnableManager;

/**
 * Registered as a night-change observer in onCreate and unregistered in onDestroy, so the splash
 * view replays its night animation while this screen is alive.
 */
public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver {

    public static final String NEED_START_BOOKSHELF_KEY = "needStartBookShelf";
    /**
     * Each flag is a distinct power of two, so the four can be OR-ed together in doneFlags and
     * requiredFlags and tested one by one with a mask.
     */
    public static final int FLAG_AD_DONE = 1;
    public static final int FLAG_SPLASH_DONE = 2;
    public static final int FLAG_LOGIN_DONE = 4;
    public static final int FLAG_DIALOG_DONE = 8;
    /**
     * Static, so it keeps the last pause state across instances: onPause sets it to true and
     * onResume clears it.
     */
    public static boolean paused;
    /**
     * Bits for the steps finished so far. It is only written on the UI thread, through the
     * handler, the dialog listeners or lifecycle callbacks.
     */
    public int doneFlags = 0;
    /**
     * Bits that must be set in doneFlags before MSG_BOOK_OPEN may launch. Example: LOGIN and
     * DIALOG required gives 12; with only LOGIN done, 4 & 12 = 4, which is not 12, so the launch
     * waits.
     */
    public int requiredFlags = 0;
    /**
     * Counted down by initAfterPermissions. initThread waits on it, so the app init and intent
     * building there start only after the dialog and permission step.
     */
    public CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Holds a WelcomeAdViewDummy, a view from the ad proxy, or a WelcomeAdView. onCreate casts it
     * to View for setContentView.
     */
    public ISplashView splashView;
    public AlertDialogController alertController;
    public Dialog dialog;
    public boolean enableSplash;
    public boolean hasStartedApp;
    public boolean freshInstall;
    public boolean stopped;
    /**
     * Guards MSG_BOOK_OPEN so the target is started at most once, even when several launch
     * messages arrive.
     */
    public boolean launchedMain;
    public boolean jumpToSchemePage = false;
    /**
     * Starts as the intent this activity was launched with. initThread replaces it with a
     * bookshelf intent that keeps the original data and extras, before it sets FLAG_LOGIN_DONE, so
     * a launch always sees the replaced intent.
     */
    public Intent launchIntent;
    public long startTimeMillis;
    /**
     * Created on the thread that constructs the activity, so messages run on the main looper and
     * are routed to dispatchMessage.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity.this.dispatchMessage(msg);
        }
    };
    /** Marks the alipay login done on the UI thread, where the other flags are set, and retries the launch. */
    public Runnable alipayDone = new Runnable() {
        @Override
        public void run() {
            // FLAG_AD_DONE is only added to requiredFlags when the launch intent carried both
            // alipay extras, so this bit releases that extra wait.
            doneFlags |= FLAG_AD_DONE;
            messageHandler.sendEmptyMessage(15);
        }
    };
    /**
     * Success, failure and skip all post alipayDone, so the result of the login never blocks the
     * launch. onAlipayRequired only shows a toast and leaves the flag unset.
     */
    public LoginCallback alipayCallback = new LoginCallback(){

        @Override
        public void onLoginResult(boolean isSuccess, int code) {
            String msg;
            if(isSuccess) {
                msg = APP.getString(R.string.alipay_login_success);
            } else {
                msg = APP.getString(R.string.alipay_login_failed);
            }

            APP.showToast(msg);
            messageHandler.post(alipayDone);
        }

        @Override
        public void onAlipayRequired() {
            APP.showToast(APP.getString(R.string.use_alipay));
        }

        @Override
        public void onLoginSkipped() {
            messageHandler.post(alipayDone);
        }
    };
    /**
     * Reports the grant state, passing !hasStartedApp as the first-start marker, and calls
     * PermissionHelper.onDenied on refusal. Both outcomes continue into initAfterPermissions, so a
     * denied permission does not stop startup.
     */
    public PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onRequested(boolean isGranted) {
            if (!isGranted) {
                LoginFeatureSwitch.reportPermissionResult(!hasStartedApp, PermissionHelper.isGranted("android.permission.WRITE_EXTERNAL_STORAGE"), PermissionHelper.isGranted("android.permission.READ_PHONE_STATE"));
                PermissionHelper.onDenied();
            } else {
                LoginFeatureSwitch.reportPermissionResult(!hasStartedApp, true, true);
            }
            initAfterPermissions();
            return;
        }
    };

    public Thread initThread = new Thread(new Runnable() {
        public void run() {
            // Plugin loading on a fresh install runs before the latch wait, so it overlaps with
            // the privacy dialog and the permission request.
            if (freshInstall) {
                APP.initPlugin();
                PluginManager.loadDiffPlugin("pluginwebdiff_config");
                PluginManager.preLoadDexFile("pluginwebdiff_config");
            }

            try {
                // An interrupt is only printed, and the thread goes on with app init as if the
                // latch had opened.
                readyLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            APP.initAPPOnWelcome();
            String alipayUserId = "";
            String alipayAuthCode = "";
            Uri uri = null;
            Bundle bundle = null;
            // Data, extras and the alipay values are read from the original intent before
            // launchIntent is overwritten below.
            if (launchIntent != null) {
                uri = launchIntent.getData();
                bundle = launchIntent.getExtras();
                alipayUserId = launchIntent.getStringExtra("alipay_user_id");
                alipayAuthCode = launchIntent.getStringExtra("auth_code");
            }
            launchIntent = new Intent(WelcomeActivity.this,
                    ActivityBookShelf.class);
            if (uri != null) {
                launchIntent.setData(uri);
            }
            if (bundle != null) {
                launchIntent.putExtras(bundle);
            }
            // CLEAR_TOP with SINGLE_TOP lets a running bookshelf receive the intent instead of
            // gaining a second copy above it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Alipay login runs only when both the user id and the auth code are non-empty.
            final boolean alipay = !StringUtil.isEmpty(alipayUserId) && !StringUtil.isEmpty(alipayAuthCode);
            // Setting FLAG_LOGIN_DONE on the UI thread from the front of the queue and handling
            // message 15 there is what lets the launch proceed. onCreate always requires this flag,
            // so the bookshelf never opens before this point.
            messageHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // FLAG_AD_DONE is required in the same runnable that sets FLAG_LOGIN_DONE, so
                    // the dispatch just below already waits for alipayDone. Example: required 4|1
                    // = 5, done 4, and 4 & 5 = 4, so there is no launch yet.
                    if (alipay) {
                        requiredFlags |= FLAG_AD_DONE;
                    }
                    doneFlags |= FLAG_LOGIN_DONE;
                    Message m = Message.obtain();
                    m.what = 15;
                    WelcomeActivity.this.dispatchMessage(m);
                }
            });
            LOG.time("welcome start Bookshelf");

            // Priority 19 is Android's lowest thread priority, so the remaining font, download and
            // service work yields to the UI thread.
            android.os.Process.setThreadPriority(19);
            try {
                Thread.yield();
            } catch (Throwable e) {
            }

            {
                // The switch defaults to true, so the service is started unless the stored
                // preference turned it off.
                boolean isStartNocket = SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
                if (isStartNocket) {
                    Intent intentNocket = new Intent(WelcomeActivity.this.getApplicationContext(),
                            NocketService.class);
                    intentNocket.putExtra("do_command",
                            1);
                    intentNocket.putExtra("username",
                            Account.getInstance().getUserName());
                    intentNocket.putExtra("nocket_switch", true);
                    // A failure to start the service is only logged and does not stop the rest of
                    // the thread.
                    try {
                        WelcomeActivity.this.startService(intentNocket);
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                }


            }

            // Cancels the notification whose id came as the string extra pushId, parsed as a
            // decimal int.
            if (bundle != null && bundle.containsKey("pushId")) {
                int pushId = Integer.parseInt(bundle.getString("pushId"));
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(pushId);
            }
            if (alipay) {
                startAlipayLogin(alipayUserId, alipayAuthCode);
            }
            // Without alipay extras the shared login parameters are reset.
            if (!alipay) {
                ShareParams.reset();
            }

            // 解压方正悠黑字体
            String FZYh = "KEY_UZIP_FZYH";
            // The flag is stored whatever installFont returns, so each font copy is attempted at
            // most once while this preference is kept.
            if (!SPHelperTemp.getInstance().getBoolean(FZYh, false)) {
                installFont("FZYouH.ttf", "FZYouH", "FZYouH.ttf", 0);
                SPHelperTemp.getInstance().setBoolean(FZYh, true);
            }

            // 解压 Noto Serif 字体
            String NotoSerif = "KEY_UZIP_NotoSerif";
            if (!SPHelperTemp.getInstance().getBoolean(NotoSerif, false)) {
                // The last argument is the format type handed to addFont: 0 for the first font, 1
                // for this one.
                installFont("Noto Serif.ttf", "Noto Serif", "Noto Serif.ftf", 1);
                SPHelperTemp.getInstance().setBoolean(NotoSerif, true);
            }

            APP.initOnThread();
            checkBooksAndDeleteRecords();

            DownloadStarter.init();
            DownloadStarter.resume();

            Util.isMIUI();
            Util.isFlyme();

            // The cover helper is enabled only when no account is logged in.
            if (!Account.getInstance().isLogin()) {
                BookCoverHelper.setEnabled(true);
            } else {
                BookCoverHelper.setEnabled(false);
            }

            APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
        }
    });

    /**
     * Clears the global current activity only if it still points here, so a newer activity's
     * registration is not wiped.
     */
    private void clearCurrentActivity() {
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    /**
     * Copies an asset font to a temp file in the cache dir, then renames it to the font dir, so
     * the destination name is used only after the copy reports success. When the destination
     * already exists nothing is done and true is returned. A copy result of -1 or any exception
     * returns false. The font is added to TypefaceManager and IdeaCallbacks only when its digest
     * id is not yet known.
     */
    private boolean installFont(String assetFontName, String tmpFontName, String realFontName, int formatType) {
        String strDstName = PATH.getFontDir() + realFontName;
        String strTempName = PATH.getCacheDir() + tmpFontName;
        if (!FILE.isExist(strDstName)) {
            try {
                FILE.delete(strTempName);
                InputStream inputStream = getResources().getAssets().open(assetFontName);
                if (FILE.copy(inputStream, strTempName) == -1) {
                    return false;
                }
                FILE.rename(strTempName, strDstName);
                FileDigest md5 = new FileDigest();
                String fontId = md5.digest(strDstName);

                if (!IdeaCallbacks.getInstance().containsFont(fontId)) {
                    TypefaceManager.getInstance().addNewFont(strDstName);
                    IdeaCallbacks.getInstance().addFont(fontId, strDstName, formatType);
                }

            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called from initThread. The result arrives through alipayCallback, which posts back to the
     * UI handler.
     */
    private void startAlipayLogin(String alipayUserId, String alipayAuthCode) {
        if (!StringUtil.isEmpty(alipayUserId) && !StringUtil.isEmpty(alipayAuthCode)) {
            final ThirdPartyLogin payment = new ThirdPartyLogin();
            payment.setParams("alipay",
                    1,
                    alipayUserId, alipayAuthCode, "0");
            payment.login(alipayCallback);
        }

    }

    /**
     * Reached from the permission callback or straight from showStartupDialogs. With a splash,
     * FLAG_SPLASH_DONE becomes required but is marked done at once when loadAd returns false.
     * Without one, ad manager init is deferred to the delayed group named in the call. countDown
     * on an already open latch has no effect, so repeated calls do not harm the latch.
     */
    private void initAfterPermissions() {
        Device.init();
        // init account
        Account.getInstance().init(APP.getAppContext(), null);

        UserTracker.init();
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
            UserTracker.setUserName(Account.getInstance().getUserName());
        }

        if (this.enableSplash) {
            APP.initAdManager();
            this.requiredFlags |= FLAG_SPLASH_DONE;
            if (!splashView.loadAd()) {
                this.doneFlags |= FLAG_SPLASH_DONE;
            }
        } else {
            DelayedRunnableManager.getInstance().post("group_id_activitybookshelf_onwindowfocuschanged", new Runnable() {

                @Override
                public void run() {
                    APP.initAdManager();
                }
            });
        }

        // Opens the latch last, after the splash bit is settled, so initThread's later launch
        // check already sees the splash requirement.
        readyLatch.countDown();
        PolyEyeTool.resetShowPolyEyes();
    }

    /**
     * Errors from the scheme handler are logged with their stack trace and not rethrown.
     */
    private void processSchemeUri() {
        try {
            SchemeHelper.handleScheme(getIntent().getData(), jumpToSchemePage);
        } catch (Exception e) {
            LOG.E("WelcomeActivity", android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Measures the status and bottom bar heights only while MENU_HEAD_HEI is still 0, so this runs
     * at most once per process unless it stays 0.
     */
    private void initStatusBarHeights() {
        try {
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * A null intent gives an empty action and null categories, so it returns false. It is true
     * only for ACTION_MAIN with CATEGORY_LAUNCHER.
     */
    private boolean isLauncherIntent(Intent intent) {
        String action = null == intent ? "" : intent.getAction();
        Set<String> categories = null == intent ? null : intent.getCategories();
        return !StringUtil.isEmpty(action) && action.equals(Intent.ACTION_MAIN) && categories != null && categories
                .contains(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * A direct scheme jump is refused while the bookshelf is running, when the net type is -1, or
     * when the check throws.
     */
    private boolean isSchemeIntent() {
        try {
            if (ActivityBookShelf.isRunning) return false;

            if (Device.getNetType() == -1) {
                return false;
            }
            return SchemeHelper.canJumpDirect(getIntent().getData());
        } catch (Exception e) {
            LOG.E("WelcomeActivity", android.util.Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Has two phases. While FLAG_DIALOG_DONE is required and not yet done, it shows the privacy
     * dialog (type 0) or the tip dialog (type 1), unless one is already showing. Each completion
     * sets the bit and calls this method again, which then falls into the permission branch. For
     * any other dialogType nothing is shown and the permission step is not reached in this call.
     */
    private void showStartupDialogs() {
        if (((requiredFlags & FLAG_DIALOG_DONE) == FLAG_DIALOG_DONE)
                && ((doneFlags & FLAG_DIALOG_DONE) != FLAG_DIALOG_DONE)) {
            if (alertController != null && alertController.isShowing()) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            int type = LoginFeatureSwitch.dialogType;
            if (type == 0) {
                // When no privacy dialog is needed, the bit is set at once and the recursive call
                // goes straight to the permission step.
                if (!LoginFeatureSwitch.needShowPrivacyDialog()) {
                    LoginFeatureSwitch.dialogHandled = true;
                    doneFlags |= FLAG_DIALOG_DONE;
                    showStartupDialogs();
                } else {
                    dialog = LoginFeatureSwitch
                            .showPrivacyDialog(this, new IDefaultFooterListener() {

                                @Override
                                public void onEvent(int type, Object value) {
                                    // Event 11 records agreement and notifies AgreeNotifier. Any
                                    // other event records disagreement and stores
                                    // net_warn_disagree_key, which stops onCreate from
                                    // auto-agreeing for exempt accounts later. Both paths finish
                                    // the dialog step.
                                    if (type == 11) {
                                        LoginFeatureSwitch.reportPrivacyResult(
                                                !hasStartedApp, true);
                                        LoginFeatureSwitch.setAgreed();
                                        LoginFeatureSwitch.dialogHandled = true;
                                        doneFlags |= FLAG_DIALOG_DONE;
                                        agreement.AgreeNotifier.notifyAgreed();
                                        showStartupDialogs();
                                    } else {
                                        LoginFeatureSwitch.reportPrivacyResult(
                                                !hasStartedApp, false);
                                        SPHelperTemp.getInstance().setBoolean("net_warn_disagree_key", true);
                                        LoginFeatureSwitch.setDisagreed();
                                        LoginFeatureSwitch.dialogHandled = true;
                                        doneFlags |= FLAG_DIALOG_DONE;
                                        showStartupDialogs();
                                    }
                                }
                            });
                    LoginFeatureSwitch.reportPrivacyDialogShown(!hasStartedApp);
                }
            } else if (type == 1) {
                alertController = LoginFeatureSwitch.showTipDialog(this,
                        APP.getString(R.string.tanks_tip),
                        APP.getString(R.string.do_not_prompt),
                        APP.getString(R.string.btn_cancel),
                        APP.getString(R.string.btn_ok),
                        new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int type, Object value) {
                                // The checkbox value arrives as a Boolean, and null counts as
                                // unchecked. Agreement is stored only on event 11 with the box
                                // checked, while any other event finishes the activity.
                                boolean checked = value == null ? false
                                        : (Boolean) value;
                                if (type == 11) {
                                    if (checked) {
                                        LoginFeatureSwitch.setAgreed();
                                    }
                                    LoginFeatureSwitch.dialogHandled = true;
                                    doneFlags |= FLAG_DIALOG_DONE;
                                    showStartupDialogs();
                                } else {
                                    finish();
                                }
                            }
                        });
            }
        } else {
            // With denied permissions and shouldRequest true, the request is posted 100 ms later,
            // and its callback then calls initAfterPermissions. Otherwise initialization continues
            // at once.
            String[] permissions = PermissionHelper
                    .getRequiredPermissions();
            String[] permissionDenied = PermissionHelper
                    .getDeniedPermissions(permissions);
            if (permissionDenied != null && permissionDenied.length > 0 && PermissionHelper.shouldRequest())
            {
                messageHandler.postDelayed(new PermissionCheckTask(this,
                        permissions, permissionDenied), 100);
                return;
            }

            initAfterPermissions();
        }
    }

    /**
     * Also stored in APP.welcomeActivity, which the delayed finish after launch checks and clears.
     */
    private void registerCurrentActivity() {
        APP.setCurrActivity(this);
        APP.welcomeActivity = this;
    }

    public Handler getHandler2() {
        return messageHandler;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void checkBooksAndDeleteRecords() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /**
     * Runs on the UI thread, either from the handler or from direct calls on that thread, so the
     * flag fields need no locking.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            // Message 22 marks the splash done and retries the launch.
            case 22:
                doneFlags |= FLAG_SPLASH_DONE;
                messageHandler.sendEmptyMessage(MSG_BOOK_OPEN);
                break;
            // Message 24 retries loading the ad. When that fails, the splash is treated as done
            // and the launch retried.
            case 24:
                if (!splashView.loadAd()) {
                    this.doneFlags |= FLAG_SPLASH_DONE;
                    messageHandler.sendEmptyMessage(MSG_BOOK_OPEN);
                }
                break;
            case 2:
                CartoonToastHelper.show((String) msg.obj);
                break;
            case MSG_BOOK_OPEN:
                // After an ad click, pending launch messages are dropped, so the ad's own target
                // is not replaced by the bookshelf.
                if (splashView.isClickedAdv()) {
                    messageHandler.removeMessages(MSG_BOOK_OPEN);
                    break;
                }
                // Example: required DIALOG|LOGIN|SPLASH = 14 and done 12 gives 12 & 14 = 12, so
                // nothing happens. Message 22 makes done 14, and the next MSG_BOOK_OPEN launches.
                // A stopped activity never launches, and onStart sends the message again.
                if ((doneFlags & requiredFlags) == requiredFlags && !stopped) {
                    splashView.cancelAdlistener();
                    if (!launchedMain) {
                        launchedMain = true;
                        Intent intent = splashView.getIntent();
                        // An intent supplied by the splash view takes priority over the bookshelf
                        // intent built on initThread.
                        Intent target = intent == null ? launchIntent : intent;
                        if (jumpToSchemePage) {
                            LaunchHelper.setLaunchMode(1);
                            processSchemeUri();
                        } else {
                            LaunchHelper.launch(this, target);
                        }
                        // The default transition is suppressed only when the bookshelf intent is
                        // used.
                        if (null == intent) {
                            overridePendingTransition(0, 0);
                        }

                        // Finishes this screen one second later through the application handler,
                        // and only if APP.welcomeActivity has not been cleared meanwhile.
                        IreaderApplication.getInstance()
                                .getHandler()
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (APP.welcomeActivity != null) {
                                            WelcomeActivity.this.finish();
                                            APP.welcomeActivity = null;
                                        }
                                    }
                                }, 1000);
                    }
                }
                break;
            case 110:
                // The flag is set before opening, then every open parameter is read from the
                // message's data bundle.
                Activity_BookBrowser_TXT.sOpenFromWelcome = true;
                BookOpener2.openBook(msg.getData().getString("BookPathName"), msg.getData().getInt("BookId"), msg.getData().getInt("ChapID"), msg.getData().getBoolean("OnlineRead"), false, msg.getData().getBoolean("FromWeb"), msg.getData().getBoolean("startShelef"),
                        msg.getData().getBoolean(Activity_BookBrowser_TXT.EXTRA_OPEN_FLAG), msg.getData().getInt(Activity_BookBrowser_TXT.EXTRA_OPEN_POSITION), msg.getData().getInt(Activity_BookBrowser_TXT.EXTRA_OPEN_OFFSET), msg.getData().getString(Activity_BookBrowser_TXT.EXTRA_OPEN_TAG), msg.getData().getInt(Activity_BookBrowser_TXT.EXTRA_OPEN_TYPE),
                        msg.getData().getString(Activity_BookBrowser_TXT.EXTRA_OPEN_SOURCE), msg.getData().getString(Activity_BookBrowser_TXT.EXTRA_OPEN_PARAMS));
                APP.clearBookStatus();
                break;
            default:
                break;
        }
    }

    /* Point the base context's outer context and resources at this activity and the application's resources */
    public void attachBaseContext(Context newBase) {
        // The fields are patched before super.attachBaseContext, so the base context already
        // answers with the application's resources when it is attached.
        APP.initBEvent();

        Util.setField(newBase, "mOuterContext", this);
        Util.setFieldAllClass(newBase, "mResources", IreaderApplication.getInstance().getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication.getInstance().getResources());

        // Cached so that getTheme can detect later changes of the application's resources.
        resources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    /**
     * Service intents pass through AppContextHolder.wrapIntent before reaching the framework, here
     * as in startService and stopService.
     */
    public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        Intent in = AppContextHolder.wrapIntent(this, intent);
        return super.bindService(in, conn, flags);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed, so back cannot close the welcome screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void finish() {
        super.finish();
    }

    public Context getApplicationContext() {
        return IreaderApplication.getInstance();
    }

    /**
     * The last resources pushed into the contexts. getTheme compares against it to decide whether
     * to re-patch.
     */
    public Resources resources = null;

    /**
     * Looks up mClassLoader on the base context's class once, caching even a null result through
     * classLoaderFieldResolved. It replaces a non-null loader that differs from the application's
     * and ignores any reflection error. It returns the application's loader in every case.
     */
    public ClassLoader getClassLoader() {
        if (!classLoaderFieldResolved) {
            classLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            classLoaderFieldResolved = true;
        }

        Field field = classLoaderField;
        if (field != null) {
            try {
                Object value = field.get(getBaseContext());
                if (value != null && value != IreaderApplication.getInstance().getClassLoader()) {
                    classLoaderField.set(getBaseContext(), IreaderApplication.getInstance().getClassLoader());
                }
            } catch (Throwable e) {
            }
        }

        return IreaderApplication.getInstance().getClassLoader();
    }

    /**
     * Always returns the application's resources, rewriting the mResources fields whenever super
     * reports a different object.
     */
    public Resources getResources() {
        Resources resources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != resources) {
            Util.setFieldAllClass(getBaseContext(), "mResources", resources);
            Util.setFieldAllClass(this, "mResources", resources);
        }
        return resources;
    }

    /**
     * The layout inflater has its mContext field set to this activity, so views inflated through
     * it get this activity as their context.
     */
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
            inflater.cloneInContext(this);
            Util.setField(inflater, "mContext", this);
            return inflater;
        } else {
            return super.getSystemService(name);
        }
    }

    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * Before starting, broadcasts a "startActivity" action carrying the target's extras and
     * whether the intent named a component.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent broad = new Intent();
        broad.putExtras(intent);
        broad.putExtra("hasComponent", intent.getComponent() != null);
        broad.setAction("startActivity");
        ActionManager.sendBroadcast(broad);
        super.startActivityForResult(intent, requestCode);
    }

    public ComponentName startService(Intent service) {
        return super.startService(AppContextHolder.wrapIntent(this, service));
    }

    public boolean stopService(Intent name) {
        return super.stopService(AppContextHolder.wrapIntent(this, name));
    }

    /**
     * Synchronized so two callers do not patch the fields at once. When the application's
     * resources change, both contexts get them and mTheme is nulled, so super.getTheme builds a
     * fresh theme from the new resources.
     */
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources pluginRes = IreaderApplication.getInstance()
                    .getResources();
            if (pluginRes != null && this.resources != pluginRes) {
                this.resources = pluginRes;
                Util.setFieldAllClass(getBaseContext(), "mResources",
                        pluginRes);
                Util.setFieldAllClass(getBaseContext(), "mTheme", null);
                Util.setFieldAllClass(this, "mResources", pluginRes);
                Util.setField(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    public boolean classLoaderFieldResolved = false;
    public Field classLoaderField = null;

    /**
     * Starts the dialog and permission flow only once a window exists, since the dialogs need one
     * to attach to.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        showStartupDialogs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.time("welcome onCreate");
        // The theme is set before super.onCreate so that the first window is drawn with it.
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        // A launcher start that only brought the existing task to the front
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (isLauncherIntent(getIntent())) {
                finish();
                return;
            }
        }
        registerCurrentActivity();

        jumpToSchemePage = isSchemeIntent();
        launchIntent = getIntent();
        SPHelper sph = SPHelper.getInstance();
        // An empty stored iReader_version string means the app has not started before.
        this.hasStartedApp = !(TextUtils.isEmpty(sph.getString("iReader_version", "")));
        sph.setBoolean("HAS_STARTED_APP", hasStartedApp);
        boolean isLauncherIntent = isLauncherIntent(launchIntent);
        boolean same = sph.getInt("iReader_version_code", 0) == DeviceInfor
                .getAppVersionCode(this);
        // Computed before the stored version code is updated below. A missing code defaults to 0
        // and so counts as a fresh install.
        freshInstall = !(sph.getInt("iReader_version_code", 0) > 0);
        // Started this early because its plugin loading does not need the latch. The rest of its
        // work waits for initAfterPermissions.
        initThread.start();
        // The splash is possible only on a launcher start with an unchanged version code, and only
        // when ads are allowed.
        enableSplash = isLauncherIntent && same;
        LOG.I("LOG", "enableSplash:" + enableSplash);

        boolean isCanDoAd = SplashAdReporter.isAdAllowed();
        this.enableSplash = enableSplash && isCanDoAd;

        LOG.d("ad2 welcome init enableSplash: " + enableSplash + "_isJumpToSchemePageDirect_" + jumpToSchemePage);
        if (!same) {
            sph.setInt("iReader_version_code",
                    DeviceInfor.getAppVersionCode(this));
        }
        // Scheme jumps and starts without a splash use the dummy view. Only when ads are allowed
        // is the reason for the missing splash reported.
        if (this.jumpToSchemePage || !enableSplash) {
            splashView = new WelcomeAdViewDummy(this);
            if (this.jumpToSchemePage) {
                SplashAdReporter.reportNoSplash("7", "7-scheme\u534f\u8bae\u89e6\u53d1\u5bfc\u81f4\u51b7\u542f\u52a8");
            } else if (isCanDoAd) {
                if (!isLauncherIntent) {
                    SplashAdReporter.reportNoSplash("14", "14-\u5e94\u7528\u542f\u52a8\u5e76\u975e\u4ece\u684c\u9762\u542f\u52a8");
                } else if (!same) {
                    SplashAdReporter.reportNoSplash("8", "8-\u65b0\u7528\u6237\u7b2c\u4e00\u6b21\u542f\u52a8\u3001\u6216\u8986\u76d6\u5347\u7ea7\u5b89\u88c5");
                }
            }
        } else {
            PluginManager.installAssetPlugin("pluginwebdiff_ad");
            boolean enableThirdadNotConsiderTime = APP.enableThirdAdNotConsideringTime();
            boolean isInThirdTime = APP.isInThirdTime();
            LOG.d("ad2" + "enableThirdAd : " + enableThirdadNotConsiderTime + " isInThirdTime : " + isInThirdTime);

            // The proxy splash is tried only when third-party ads are enabled and the current time
            // is inside their window. Its timeout is read from SKThirdAdTimeOut, default 1000.
            if (enableThirdadNotConsiderTime && isInThirdTime) {
                AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
                if (proxy != null) {
                    splashView = proxy.getSplashView(this, messageHandler);
                }
                if (splashView != null) {
                    int time = SPHelper.getInstance().getInt("SKThirdAdTimeOut", 1000);
                    splashView.setAdTimeout(time);
                } else {
                    SplashAdReporter.reportNoSplash("11", "11-\u5f00\u5c4f\u5e7f\u544aView\u521d\u59cb\u5316\u5931\u8d25");
                }
            } else {
                SplashAdReporter.reportThirdAdState(enableThirdadNotConsiderTime, isInThirdTime);
            }
            // Falls back to WelcomeAdView when the proxy gave nothing or gave a non-View, since
            // setContentView below casts the splash to View.
            if (splashView == null || !(splashView instanceof View)) {
                splashView = new WelcomeAdView(this, messageHandler);
            }
        }

        splashView.startNightAnim();
        setContentView((View) splashView);
        // Transparent window and decor backgrounds leave the splash view's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(new ColorDrawable(0));
        stopped = false;
        SystemUiHelper.setup(this, true);
        GlobalObserver.getInstance().registerNightChangeObserver(this);
        // Privacy-exempt accounts are auto-agreed unless the user once disagreed. Otherwise the
        // dialog step is required until agreement is stored.
        if (Account.getInstance().isPrivacyExempt()
                && !SPHelperTemp.getInstance().getBoolean(WelcomeActivity.NET_WARN_DISAGREE_KEY, false)) {
            LoginFeatureSwitch.setAgreed();
        } else {
            if (!LoginFeatureSwitch.isAgreed()) {
                requiredFlags |= FLAG_DIALOG_DONE;
            }
        }
        // Always required, so no launch can happen before initThread has built the bookshelf
        // intent.
        requiredFlags |= FLAG_LOGIN_DONE;

        DeviceConfig.adjustStatusBar(getWindow(), (View) splashView);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the global activity reference only if it still points here, then stops night
        // callbacks.
        clearCurrentActivity();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        jumpToSchemePage = false;
        TextLineCacheFixer.fix();
    }

    @Override
    public void onNightChanged() {
        splashView.startNightAnim();
    }

    @Override
    public void onPause() {
        LOG.E("splash", "welcome onPause");
        paused = true;
        // Status and bottom bar heights are measured here, while the window is still attached.
        initStatusBarHeights();
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        StartupTracker.markResumed();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        registerCurrentActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        registerCurrentActivity();
        LOG.E("splash", "welcome onResume");
        // When the splash reports that an ad was entered, the bookshelf is started on return,
        // unless it is already running.
        if (splashView.isEnterAd()) {
            if (!ActivityBookShelf.isRunning) {
                Intent book = new Intent(this, ActivityBookShelf.class);
                book.putExtra("fromActivityWeb", true);
                startActivity(book);
                Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerCurrentActivity();
        // Acts only on a restart after onStop. With all required bits done the launch is retried.
        // With no denied permissions, the dialog and permission flow runs again.
        if (stopped) {
            stopped = false;
            if (((doneFlags & requiredFlags) == requiredFlags)) {
                messageHandler.sendEmptyMessage(MSG_BOOK_OPEN);
            } else {
                String[] permissions = PermissionHelper
                        .getRequiredPermissions();
                String[] permissionDenied = PermissionHelper
                        .getDeniedPermissions(permissions);
                if (permissionDenied == null || permissionDenied.length == 0) {
                    if (0 == requiredFlags) {
                        messageHandler.sendEmptyMessage(MSG_BOOK_OPEN);
                    } else {
                        showStartupDialogs();
                    }
                } else if (permissionDenied.length <= 0) {
                    return;
                }

                if ((requiredFlags & FLAG_DIALOG_DONE) != 0) {
                } else {
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending launches are removed, so the target is never started while this screen is in the
        // background.
        stopped = true;
        messageHandler.removeMessages(MSG_BOOK_OPEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // getNavigationBarColor exists only from API 21. The color read after focus is recorded as
        // the default.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int navigationBarColorAfter = getWindow().getNavigationBarColor();
            SystemBarUtil.setDefaultNavigationBarColor(navigationBarColorAfter);
        }
    }

    /**
     * Runs 100 ms after showStartupDialogs. When a direct request is possible, it stores today's
     * day of year and requests the missing permissions. Otherwise it shows a tip first and
     * requests after it. Both paths end in permissionCallback with request code 0.
     */
    public static class PermissionCheckTask implements Runnable {
        private final WelcomeActivity activity;
        private final String[] permissions;
        private final String[] missingPermissions;

        public PermissionCheckTask(WelcomeActivity activity, String[] permissions, String[] missingPermissions) {
            this.activity = activity;
            this.permissions = permissions;
            this.missingPermissions = missingPermissions;
        }

        @Override
        public void run() {
            if (PermissionHelper.canRequestDirectly(activity, permissions)) {
                SPHelper.getInstance().setInt("custom_permission_day_time",
                        Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                PermissionHelper.requestPermissions(missingPermissions, 0,
                        activity.permissionCallback);
                return;
            }

            PermissionHelper.showPermissionTip(missingPermissions, new PermissionResultCallback(this));
        }

        /**
         * Runs after the permission tip and requests the same missing permissions through the
         * activity's permission callback.
         */
        public static class PermissionResultCallback implements Runnable {
            private final PermissionCheckTask task;

            public PermissionResultCallback(PermissionCheckTask task5) {
                this.task = task5;
            }

            @Override
            public void run() {
                PermissionHelper.requestPermissions(task.missingPermissions, 0,
                        task.activity.permissionCallback);
            }
        }
    }

    private static final String NET_WARN_DISAGREE_KEY = "net_warn_disagree_key";

    /**
     * Equal to the literal 15 that alipayDone and initThread send, so all of them reach the same
     * launch case.
     */
    private static final int MSG_BOOK_OPEN = 15;
}
