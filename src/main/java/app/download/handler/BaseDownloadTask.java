/*
 * Bridges the ad module's download actions to Android: a link opens through an ACTION_VIEW intent
 * only when some activity can take it, a finished download reports whether auto-install is on for
 * its id, and a download prompt is a plain alert dialog.
 */
package app.download.handler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadCallback;
import app.ad.DownloadListener;
import app.ad.dialog.DownloadActionHandler;
import app.download4.DialogUtils;

/**
 * The download service the chain hands the ad module: opens an ad's link, installs a finished
 * download, and asks before a download.
 */
public class BaseDownloadTask implements DownloadActionHandler {
    public static DownloadActionHandler create() {
        return new BaseDownloadTask();
    }

    @Override
    public boolean openUri(Context context, Uri uri, AdModel adModel, AdSettings adSettings, DownloadListener eventCallback) {
        if (context == null || uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent start from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The handler check runs first, so startActivity is reached only when some app takes the
        // link; false then means nothing opened.
        return PermissionUtil.canResolveIntent(context, intent) && start(context, intent);
    }

    private boolean start(Context context, Intent intent) {
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleDownloadFinished(Context context, long downloadId, String fullPath, DownloadCallback downloadCallback, int flags) {
        // True only when the auto-install status for this id is 1; the long id narrows to int, so
        // only its low 32 bits reach the lookup.
        return DialogUtils.getAutoInstallStatus(context, (int) downloadId, true) == 1;
    }

    @Override
    public Dialog showDownloadDialog(Context context, String message, boolean appName, AdModel adModel, AdSettings adSettings, DownloadListener eventConfig, DownloadCallback downloadCallback, int type) {
        // A single cancel button with no listener, so tapping it only closes the dialog; the shown
        // dialog goes back to the caller.
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        return dialog;
    }
}
