/*
 * Implements DialogProvider with standard Android widgets: a short Toast for messages and an
 * AlertDialog built from AlertParams. createDialog delegates to the static buildDialog, which
 * other code can also call directly. The dialog is shown before its outside-touch setting, cancel
 * listener and icon are applied. Positive, negative and cancel events are each forwarded to the
 * params' listener when one is set.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import app.callback.DialogProvider;

import app.download.event.AlertParams;

import app.ad.AdModel;

public class DialogHelper implements DialogProvider {
    @Override
    public void showToast(int i, @Nullable Context context, AdModel adModel, String str, Drawable drawable, int i2) {
        // A null context makes this return silently; of the other arguments only the text is used.
        if (context == null) {
            return;
        }
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Dialog createDialog(@NonNull AlertParams params1) {
        return buildDialog(params1);
    }

    public static Dialog buildDialog(final AlertParams params1) {
        // Null params yield a null dialog, so callers of createDialog must check the result.
        if (params1 == null){
            return null;
        }
        // show() runs at the end of this chain, so the dialog is already visible when the settings
        // below are applied to it.
        final AlertDialog alertDialog = new AlertDialog.Builder(params1.context).setTitle(params1.title).setMessage(params1.message).setPositiveButton(params1.positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener is read when the click happens, not when the dialog is built.
                AlertParams.DialogCallback dialogCallback = params1.listener;
                if (dialogCallback != null) {
                    dialogCallback.onPositiveClick(dialogInterface);
                }
            }
        }).setNegativeButton(params1.negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertParams.DialogCallback dialogCallback = params1.listener;
                if (dialogCallback != null) {
                    dialogCallback.onNegativeClick(dialogInterface);
                }
            }
        }).show();
        alertDialog.setCanceledOnTouchOutside(params1.cancelable);
        // Fires on cancellation, such as a back press or an allowed outside touch, not when a
        // button closes the dialog.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AlertParams.DialogCallback dialogCallback = params1.listener;
                if (dialogCallback != null) {
                    dialogCallback.onCancel(dialogInterface);
                }
            }
        });
        Drawable drawable = params1.icon;
        if (drawable != null) {
            alertDialog.setIcon(drawable);
        }
        return alertDialog;
    }
}
