package com.torbedor.iReader.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public class Device {
    public static final int NET_NONE = -1;
    public static final int NET_MOBILE = 0;
    public static final int NET_WIFI = 1;
    public static volatile int netType = NET_NONE;

    public static void init() {
        netType = readNetType();
    }

    /**
     * -1 without a connected network, 1 on Wi-Fi, 0 on any other link.
     */
    public static int getNetType() {
        return netType = readNetType();
    }

    public static int getNetworkType() {
        return getNetType();
    }

    private static int readNetType() {
        ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NET_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
    }

    /** The push subscription tags t3 (the install's channel) and t4 (the app version). */
    public static String SUB_TAG_VALUE = "ireader";
    public static String APP_UPDATE_VERSION = "1.0";

    public static String getChannelId() {
        return SUB_TAG_VALUE;
    }

    public static String getVersionId() {
        return APP_UPDATE_VERSION;
    }
}
