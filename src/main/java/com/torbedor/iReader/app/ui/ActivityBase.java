package com.torbedor.iReader.app.ui;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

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
}
