/*
 * Declares the operations a download handler provides for an ad: opening a URI, reacting when a
 * download with a given id and full path finishes, and showing a download dialog that returns the
 * created Dialog.
 */
package app.ad.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadCallback;
import app.ad.DownloadListener;

/**
 * 下载相关action处理类
 */
public interface DownloadActionHandler {

    boolean openUri(Context context, Uri uri, AdModel adModel, AdSettings adSettings, DownloadListener eventCallback);
    boolean handleDownloadFinished(Context context, long downloadId, String fullPath, DownloadCallback downloadCallback, int flases);

    Dialog showDownloadDialog(Context context, String string, boolean appName, AdModel adModel, AdSettings adSettings, DownloadListener activityAction, DownloadCallback downloadCallback, int i);

}
