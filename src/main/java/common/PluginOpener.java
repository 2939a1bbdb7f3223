package common;

import android.app.Activity;

import navigator.ActivityNavigator;

/**
 * Opens a plugin or web page of the app by its address.
 */
public class PluginOpener {

    public static void openUrl(Activity activity, String url) {
        if (activity == null || url == null || url.length() == 0) {
            return;
        }
        ActivityNavigator.openUrl(activity, url, null);
    }
}
