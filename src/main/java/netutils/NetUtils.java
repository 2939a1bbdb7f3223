/*
 * Offers a main-process check through ProcessUtils, and a test of whether the stored TNC refresh
 * time is past the config's interval.
 */
package netutils;

import android.content.Context;

import app.tnc2.TncManager;
import app.tnc2.TncSettings;
import app.util.ProcessUtils;

public class NetUtils {

    public static boolean isMainProcess(Context context) {
        return ProcessUtils.isMainProcess(context);
    }

    /** Whether the last stored config is older than the config's update interval. */
    public static boolean shouldRefreshTnc(Context context) {
        long last = context.getSharedPreferences(TncManager.SP_NAME, Context.MODE_PRIVATE).getLong(TncManager.KEY_LAST_REFRESH_TIME, 0);
        // The interval is in seconds: 600 means 600000 ms. With no stored time, last is 0 and a
        // refresh is due.
        return System.currentTimeMillis() - last > TncSettings.getInstance().getConfig().updateInterval * 1000L;
    }
}
