package app.download.handler;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download4.DialogUtils;
import app.download.ui.AppContext;

/**
 * The downloader's handler of a finished download: an APK goes to the installer.
 */
public class DefaultDownloadHandler {
    public boolean onDownloadCompleted(DownloadInfo info) {
        return info != null && DialogUtils.getAutoInstallStatus(AppContext.getContext(), info.o00Ooo(), true) == 1;
    }
}
