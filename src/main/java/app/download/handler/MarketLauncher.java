package app.download.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.download.action.DownloadAction;
import app.download.ui.AppContext;
import app.download.ui.TaskModel;

/**
 * Opens an ad's app: its page in the app market, or the installed app itself.
 */
public class MarketLauncher {
    /** A notification click on a finished ad download opens the ad's app when it is installed. */
    public static boolean launch(DownloadAction action) {
        if (action == null || action.model == null) {
            return false;
        }
        return openApp(AppContext.getContext(), action.model.getPackageName());
    }

    /** The installed app opens; without one the market page does. */
    public static boolean openMarketDirect(TaskModel model) {
        return openApp(AppContext.getContext(), model.ad.getPackageName()) || openMarket(model, 2);
    }

    /** The market page of the ad's package, when a market app is there to show it. */
    public static boolean openMarket(TaskModel model, int from) {
        String packageName = model.ad.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        return ExternalLauncher.openUrl(AppContext.getContext(), "market://details?id=" + Uri.encode(packageName));
    }

    private static boolean openApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
