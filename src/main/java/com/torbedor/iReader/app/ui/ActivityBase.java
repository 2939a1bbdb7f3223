package com.torbedor.iReader.app.ui;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.torbedor.iReader.DB.SPHelper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.vellelor.cata.akmh.R;

/**
 * The app's base activity: a FragmentActivity with a main-thread handler whose messages go to
 * handleMessage, the activity's alert dialog controller and progress dialog, and the current
 * activity kept in APP while it is in front.
 */
public class ActivityBase extends FragmentActivity {
    public Handler mHandler;
    public AlertDialogController mAlertDialogController;
    public ProgressDialog mProgressDialog;

    /** The windows (menus, panels) that this activity shows over its content. */
    public com.torbedor.iReader.ui.window.WindowControl mControl;
    /** The kind of dialog that this activity's next progress belongs to. */
    public int mDialogParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.setCurrActivity(this);
        mControl = new com.torbedor.iReader.ui.window.WindowControl(this);
    }

    public void setDialogParam(int param) {
        mDialogParam = param;
    }

    @Override
    protected void onResume() {
        super.onResume();
        APP.setCurrActivity(this);
    }

    @Override
    protected void onDestroy() {
        tryDismissDialog();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
        super.onDestroy();
    }

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return ActivityBase.this.handleMessage(msg);
                }
            });
        }
        return mHandler;
    }

    /**
     * Subclasses handle their codes and pass the rest here; messages nobody handled go to
     * onHandleMessage.
     */
    public boolean handleMessage(Message msg) {
        onHandleMessage(msg);
        return true;
    }

    /** Message 2 shows its text as a toast. */
    public void onHandleMessage(Message msg) {
        if (msg.what == 2) {
            APP.showToast((String) msg.obj);
        }
    }

    public AlertDialogController getAlertDialogController() {
        if (mAlertDialogController == null) {
            mAlertDialogController = new AlertDialogController();
        }
        return mAlertDialogController;
    }

    public void showProgressDialog(String message) {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /** Closes the alert and progress dialogs that this activity shows. */
    public void tryDismissDialog() {
        try {
            hideProgressDialog();
            if (mAlertDialogController != null && mAlertDialogController.isShowing()) {
                mAlertDialogController.dialog.dismiss();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /** The title bar's back button. */
    public void onNavigationClick(View v) {
        onBackPressed();
    }

    /** Whether the swipe-back gesture may close this activity. */
    public boolean isEnableGuesture() {
        return true;
    }

    public int getContentPaddingTop() {
        return 0;
    }

    public int getStatusBarBgColor() {
        return 0;
    }

    public com.torbedor.iReader.ui.fragment.base.CoverFragmentManager mCoverFragmentManager;

    /** Shows pages over this activity's content. */
    public com.torbedor.iReader.ui.fragment.base.CoverFragmentManager getCoverFragmentManager() {
        if (mCoverFragmentManager == null) {
            mCoverFragmentManager = new com.torbedor.iReader.ui.fragment.base.CoverFragmentManager(this);
        }
        return mCoverFragmentManager;
    }

    /** The title bar of a layout that has one (id public_title). */
    public ZYToolbar mToolbar;
    /** The list dialog this activity shows last. */
    public ListDialogHelper mListDialogHelper;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View bar = findViewById(R.id.public_title);
        if (bar instanceof ZYToolbar) {
            mToolbar = (ZYToolbar) bar;
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigationClick(v);
                }
            });
            mToolbar.setOnMenuItemClickListener(new android.widget.Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    return onToolMenuItemClick(item);
                }
            });
            assembleToolbar();
        }
    }

    /** A tap on an entry of the title bar's menu. */
    public boolean onToolMenuItemClick(android.view.MenuItem item) {
        return false;
    }

    /** Sets up the title bar once the layout has one. */
    public void assembleToolbar() {
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        APP.isInMultiWindowMode = isInMultiWindowMode;
        onCustomMultiWindowChanged(isInMultiWindowMode);
    }

    /** The screen entered or left multi-window mode. */
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
    }

    /* The readers' screen calls (comicui): orientation, screen-on, system bars, brightness. */

    /** When the book now open was opened (ms). */
    public long mStartOpenBookTime;

    public boolean isScreenPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Keeps the screen on while reading. */
    public void restScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** This screen lets the system bars overlay its content. */
    public boolean isEnableImmersive() {
        return false;
    }

    public void showSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideSystemStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** The device shows a navigation bar. */
    public boolean phoneHasNav() {
        return !ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    /** The navigation bar's height when the device shows one, for a menu to keep clear of it. */
    public static int getNavigationBarPadding(android.app.Activity activity) {
        if (ViewConfiguration.get(activity).hasPermanentMenuKey()) {
            return 0;
        }
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public boolean mReadNeedAdjustPadding;
    public boolean mPdfNeedRefresh;

    public void setReadNeedAdjustPadding(boolean adjust) {
        mReadNeedAdjustPadding = adjust;
    }

    public void setPdfNeedRefresh(boolean refresh) {
        mPdfNeedRefresh = refresh;
    }

    /** Makes this activity the one that app messages go to. */
    public void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    public boolean isShowDialog() {
        return (mAlertDialogController != null && mAlertDialogController.isShowing())
                || (mProgressDialog != null && mProgressDialog.isShowing());
    }

    /** The reading brightness: the stored level (0 to 100), or the system's when none is stored. */
    public void setBrightnessToConfig() {
        int level = SPHelper.getInstance().getInt(KEY_READ_BRIGHTNESS, -1);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = level < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : level / 100f;
        getWindow().setAttributes(params);
    }

    public void setBrightnessToSystem() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
    }

    public static final String KEY_READ_BRIGHTNESS = "readBrightness";

    /** The brightness row stores the level it is moved to and applies it; "follow the system" clears it. */
    public void setupBrightnessWindow(final com.torbedor.iReader.ui.window.WindowReadBright bright) {
        int level = SPHelper.getInstance().getInt(KEY_READ_BRIGHTNESS, -1);
        bright.brightBar.setProgress(Math.max(level, 0));
        bright.systemLight.setChecked(level < 0);
        bright.brightBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    SPHelper.getInstance().setInt(KEY_READ_BRIGHTNESS, progress);
                    bright.systemLight.setChecked(false);
                    setBrightnessToConfig();
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar bar) {
            }
        });
        bright.systemLight.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                if (checked) {
                    SPHelper.getInstance().setInt(KEY_READ_BRIGHTNESS, -1);
                    setBrightnessToConfig();
                }
            }
        });
    }

    /** Counts the time since the book was opened as read time, once. */
    public void dealWithRefreshReadTime() {
        if (APP.mNeedRefreshReadTime && mStartOpenBookTime > 0) {
            APP.mNeedRefreshReadTime = false;
            LOG.I("ActivityBase", "read " + (System.currentTimeMillis() - mStartOpenBookTime) + " ms");
        }
    }

    /** A reading screen (kept on, its brightness its own). */
    public boolean isReadingPage() {
        return false;
    }

    public boolean isSupportTranslucentBar() {
        return true;
    }

    /** The app's theme changed. */
    public void onThemeChanged(boolean isManualTheme) {
    }

    /** The night setting changed. */
    public void onNightChanged() {
    }

    /** The views at the bottom of the screen that the navigation bar must not cover. */
    public java.util.ArrayList<View> getBottomView() {
        return null;
    }
}
