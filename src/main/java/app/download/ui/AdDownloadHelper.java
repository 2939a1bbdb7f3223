package app.download.ui;

import android.text.TextUtils;

import app.ad.AdModel;
import app.download4.AppDownloadManager;
import app.download4.DownloadRequest;

/**
 * Starts an ad's download and answers the ad checks the button needs.
 */
public class AdDownloadHelper {
    /** Starts the request when the task is ready (URL, package and enabled config); else 0. */
    public static int downloadWithRequest(TaskModel model, boolean ready, DownloadRequest request) {
        if (!ready) {
            return 0;
        }
        return AppDownloadManager.getInstance().addDownloadTask(request);
    }

    public static boolean isAppAd(AdModel model) {
        return model != null && model.isAd() && !TextUtils.isEmpty(model.getPackageName());
    }

    public static boolean isMarketUrl(String url) {
        return url != null && url.startsWith("market://");
    }

    /** Ads of download type 2 download silently. */
    public static boolean isSpecialAd(AdModel model) {
        return model != null && model.getDownloadType() == 2;
    }
}
