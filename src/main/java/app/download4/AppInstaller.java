package app.download4;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.ss.android.socialbase.appdownloader.view.JumpUnknownSourceActivity;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

import java.io.File;

import app.download2.DownloadManagerProxy;
import app.settings.DownloadSettings;

/**
 * Opens the package installer on a finished APK: a content URI from the app's FileProvider (or the
 * host's resolver), or, while the app may not install unknown apps, JumpUnknownSourceActivity,
 * which asks first.
 */
public class AppInstaller {

    /** 1 when the installer or the prompt was started, 0 when there is no finished file. */
    public static int startInstall(Context context, int downloadId, boolean force) {
        if (context == null) {
            return 0;
        }
        DownloadInfo info = DownloadManagerProxy.getInstance(context).getDownloadInfo(downloadId);
        if (info == null || info.o000OOo() == null) {
            return 0;
        }
        File file = new File(info.o0000O0(), info.o000OOo());
        if (!file.exists()) {
            return 0;
        }
        Uri uri = null;
        UriResolver resolver = AppDownloadManager.getInstance().getErrorCallback();
        if (resolver != null) {
            uri = resolver.resolve(downloadId, info.o000OOo(), info.o0000O0());
        }
        if (uri == null) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, DialogUtils.APK_MIME);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            // One prompt at a time: a prompt still open (an earlier ask) gives way to this one.
            JumpUnknownSourceActivity open = UnknownSourceInstaller.getInstance().takeActivity();
            if (open != null && !open.isFinishing()) {
                open.finish();
            }
            Intent ask = new Intent(context, JumpUnknownSourceActivity.class);
            ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ask.putExtra("intent", install);
            ask.putExtra("id", downloadId);
            JSONObject config = DownloadSettings.get(downloadId).settings;
            ask.putExtra("config", config == null ? "{}" : config.toString());
            context.startActivity(ask);
            return 1;
        }
        return UnknownSourceJumpHelper.startInstallIntent(context, install, true) ? 1 : 0;
    }
}
