/*
 * Supplies the downloader's dialogs: showing is always allowed and each builder is the default
 * one.
 */
package app.download.handler;

import android.content.Context;

import app.download4.DefaultDialogFactory;
import app.download4.DialogBuilder;
import app.download4.DialogProvider;

/**
 * The app downloader's dialogs: plain alert dialogs.
 */
public class ConfigFetchCallback implements DialogProvider {
    @Override
    public boolean shouldShow() {
        return true;
    }

    @Override
    public DialogBuilder createBuilder(Context context) {
        // The context must be an Activity, or the cast fails.
        return new DefaultDialogFactory.DefaultDialogBuilder((android.app.Activity) context);
    }
}
