package app.download4;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;

/**
 * The app downloader's small helpers: file names from a url, the APK mime check, the default folder
 * and the install of a finished APK.
 */
public class DialogUtils {
    public static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * The name from a content disposition's filename, else the url's last path segment; an APK
     * mime gives it the ".apk" ending when it has none.
     */
    public static String generateFileName(String url, String contentDisposition, String mimeType, boolean willCache) {
        String name = null;
        if (!TextUtils.isEmpty(contentDisposition)) {
            int at = contentDisposition.indexOf("filename=");
            if (at >= 0) {
                name = contentDisposition.substring(at + 9).replace("\"", "").trim();
            }
        }
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
            String path = android.net.Uri.parse(url).getLastPathSegment();
            name = TextUtils.isEmpty(path) ? String.valueOf(Math.abs(url.hashCode())) : path;
        }
        if (name != null && isApkMime(mimeType) && !name.endsWith(".apk")) {
            name = name + ".apk";
        } else if (name != null && name.indexOf('.') < 0 && !TextUtils.isEmpty(mimeType)) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!TextUtils.isEmpty(extension)) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    public static boolean isApkMime(String mimeType) {
        return APK_MIME.equals(mimeType);
    }

    /** The app's external Downloads folder, else its files folder. */
    public static String getDefaultDownloadDir() {
        Context context = DownloadComponentManager.getAppContext();
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Installs a finished APK download through the unknown-source installer: 1 when an install
     * started or waits, 0 when the download is not a finished APK.
     */
    public static int getAutoInstallStatus(Context context, int downloadId, boolean force) {
        DownloadInfo info = DownloadManagerProxy.getInstance(context).getDownloadInfo(downloadId);
        if (info == null || info.o0000OO0() != -3 || !isApkFile(info)) {
            return 0;
        }
        return UnknownSourceInstaller.getInstance().install(context, downloadId, force);
    }

    public static boolean isApkFile(DownloadInfo info) {
        return isApkMime(info.o0Oo0oo()) || (info.o000OOo() != null && info.o000OOo().endsWith(".apk"));
    }

    /** 1 while a download runs (install events too), 2 when paused, 3 when it ended; else 0. */
    public static int getStatusGroup(int status) {
        if (download.status.DownloadStatus.isActive(status)) {
            return 1;
        }
        if (status == -2) {
            return 2;
        }
        return status == -1 || status == -3 || status == -4 ? 3 : 0;
    }

    /** The app info dialog closed: the download it held is dropped. */
    public static void onDialogDismiss(android.app.Activity activity) {
        app.compliance.ComplianceManager.getInstance().onDismiss();
    }
}
