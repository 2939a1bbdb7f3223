/*
 * Wraps one ProgressDialog bound to an activity. buildDialog creates it, and show sets its message
 * and displays it. showDialog builds the dialog on first use, then reuses the same instance on
 * later calls.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * A progress dialog over an activity.
 */
public class ProgressDialogHelper {
    public final Activity activity;
    public ProgressDialog dialog;

    public ProgressDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void buildDialog(String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
        if (activity == null) {
            return;
        }
        // Each call replaces the stored dialog, so a dialog built earlier is no longer reached by
        // show or dismiss.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(listener);
    }

    public void show(String message) {
        // Does nothing before buildDialog has made a dialog, or once the activity is finishing.
        if (dialog != null && !activity.isFinishing()) {
            dialog.setMessage(message);
            dialog.show();
        }
    }

    /** Shows the text in a progress dialog, the one shown reused; the listener hears it close. */
    public void showDialog(String message, DialogInterface.OnDismissListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            buildDialog(message, true, null);
        }
        // The dismiss listener is replaced on every call, so only the latest caller hears the
        // close.
        dialog.setOnDismissListener(listener);
        show(message);
    }

    public void dismissDialog() {
        dismiss();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
