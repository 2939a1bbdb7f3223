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
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(listener);
    }

    public void show(String message) {
        if (dialog != null && !activity.isFinishing()) {
            dialog.setMessage(message);
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
