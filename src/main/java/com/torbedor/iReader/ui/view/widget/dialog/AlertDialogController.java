package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.CheckBox;

/**
 * Shows the app's two-button dialogs and hands the answer to its listener: 11 for confirm, 12 for
 * cancel, with the check box's state as the value when the dialog has one.
 */
public class AlertDialogController {
    public IDefaultFooterListener listener;
    public AlertDialog dialog;
    public CheckBox checkBox;

    public void setListenerResult(IDefaultFooterListener listener) {
        this.listener = listener;
    }

    /**
     * A check box with the given text goes under the content; none when the text is empty.
     */
    public AlertDialog showDialog(Context context, String content, String title, String checkText,
                                  String cancel, String ok, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(content)
                .setCancelable(cancelable)
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(IDefaultFooterListener.EVENT_CANCEL);
                    }
                })
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(IDefaultFooterListener.EVENT_OK);
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        checkBox = null;
        if (!TextUtils.isEmpty(checkText)) {
            checkBox = new CheckBox(context);
            checkBox.setText(checkText);
            builder.setView(checkBox);
        }
        dialog = builder.show();
        return dialog;
    }

    /** The dialog with the buttons of the array (cancel, then confirm). */
    public AlertDialog showDialog(Context context, String content, String title, int buttonsRes) {
        String[] buttons = context.getResources().getStringArray(buttonsRes);
        return showDialog(context, content, title, null, buttons[0], buttons[1], true);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void answer(int type) {
        if (listener != null) {
            listener.onEvent(type, checkBox == null ? null : checkBox.isChecked());
        }
    }
}
