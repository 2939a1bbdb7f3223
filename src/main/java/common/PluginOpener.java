package common;

import android.content.Context;

import router.ActivityNavigator;

/**
 * Opens a plugin or web page of the app by its address.
 */
public class PluginOpener {

    public static void openUrl(Context context, String url) {
        if (context == null || url == null || url.length() == 0) {
            return;
        }
        ActivityNavigator.openUrl(context, url, null);
    }
}
