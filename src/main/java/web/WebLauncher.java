package web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.tools.LOG;

import router.ActivityNavigator;

/**
 * Opens web addresses from the launch router: in the app's own web page, or, for market and other
 * outside pages, in the system's browser or store.
 */
public class WebLauncher {

    /**
     * Opens the address; outside true hands it to the system (browser or market app).
     */
    public static void openUrl(Activity activity, String url, boolean outside) {
        if (activity == null || url == null || url.length() == 0) {
            return;
        }
        if (!outside) {
            openWebPage(activity, url, false);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // No app on the device takes the address: open it in the app instead.
            LOG.e(e);
            openWebPage(activity, url, false);
        }
    }

    /**
     * Opens the address in the app's web page; finishCaller closes the calling screen afterwards.
     */
    public static void openWebPage(Activity activity, String url, boolean finishCaller) {
        if (activity == null || url == null || url.length() == 0) {
            return;
        }
        ActivityNavigator.openUrl(activity, url, null);
        if (finishCaller) {
            activity.finish();
        }
    }

    /**
     * Opens an online page from a push or splash action; the home screen is under it already, as
     * the router runs on it, so needStartBookShelf changes nothing here.
     */
    public static void openOnlinePage(Activity activity, String url, boolean needStartBookShelf,
                                      boolean finishCaller, int requestCode) {
        LOG.I("WebLauncher", "online page " + url + ", request " + requestCode + ", shelf " + needStartBookShelf);
        openWebPage(activity, url, finishCaller);
    }

    /** Opens the address in the app's web page, over the screen in front. */
    public static void open(String url) {
        Activity activity = com.torbedor.iReader.app.APP.getCurrActivity();
        ActivityNavigator.openUrl(activity != null ? activity : com.torbedor.iReader.app.APP.getAppContext(), url, null);
    }
}
