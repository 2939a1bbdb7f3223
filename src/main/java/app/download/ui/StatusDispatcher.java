package app.download.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.ad.AdModel;

/**
 * Quick-app clicks: whether the download allows opening the quick app, and opening it.
 */
public class StatusDispatcher {
    private static final StatusDispatcher INSTANCE = new StatusDispatcher();

    public static StatusDispatcher getInstance() {
        return INSTANCE;
    }

    /** A quick app opens only while no download of the ad runs or has finished. */
    public static boolean isLaunchable(DownloadInfo info) {
        return info == null || info.o0000OO0() == 0 || info.o0000OO0() == -4;
    }

    /** Opens the ad's quick app (launch status 5 from the item, 4 from the button). */
    public void handleDownloadResult(DownloadController controller, int launchStatus, AdModel model) {
        Context context = AppContext.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getQuickAppModel().getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        controller.notifyItemClickListeners();
    }
}
