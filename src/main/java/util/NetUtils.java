/*
 * Answers whether the device is on Wi-Fi, through NetworkUtils.
 */
package util;

import android.content.Context;

import app.util.NetworkUtils;

public class NetUtils {

    public static boolean isWifi(Context context) {
        return NetworkUtils.isWifi(context);
    }
}
