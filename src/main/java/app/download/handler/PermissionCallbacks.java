/*
 * Confirms every download at once, through one shared instance.
 */
package app.download.handler;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download4.ConfirmCallback;
import app.download4.DownloadConfirmListener;

/**
 * The app downloader's confirmation: the button's click already asked, so it confirms.
 */
public class PermissionCallbacks implements DownloadConfirmListener {
    private static final PermissionCallbacks INSTANCE = new PermissionCallbacks();

    public static PermissionCallbacks getInstance() {
        return INSTANCE;
    }

    @Override
    public void confirmDownload(DownloadInfo info, ConfirmCallback callback) {
        // No prompt is shown; the callback hears onConfirm straight away, and with a null callback
        // nothing happens.
        if (callback != null) {
            callback.onConfirm();
        }
    }
}
