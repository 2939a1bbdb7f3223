/*
 * Contract for showing a short message and building a Dialog from AlertParams; DialogHelper in
 * this module implements both methods with Android widgets.
 */
package app.callback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.download.event.AlertParams;

import app.ad.AdModel;

public interface DialogProvider {
    void showToast(int i, @Nullable Context context, @Nullable AdModel adModel, String str, Drawable drawable, int i2);

    Dialog createDialog(@NonNull AlertParams alertParams);
}
