package com.torbedor.iReader.app;

import android.content.Context;

/**
 * Facts about this install.
 */
public class DeviceInfor {
    /** The device's model. */
    public static String mModelNumber = android.os.Build.MODEL;

    /**
     * The version code from the manifest, or 0 when it can't be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId() {
        String id = android.provider.Settings.Secure.getString(APP.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The device's IMEI as the system gives it; empty without the phone permission or where the
     * system no longer gives it to apps.
     */
    public static String getOriginIMEI() {
        try {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The display's width in pixels. */
    public static int DisplayWidth() {
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int DisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float displayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** A screen at least 600dp wide on its shorter side. */
    public static boolean isTabletDevice() {
        return APP.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The network type read now: -1 without a connected network, 1 on Wi-Fi, 0 on another link. */
    public static int getNetTypeImmediately(Context context) {
        return Device.getNetType();
    }

    /** The device's maker (comicui). */
    public static String mBrand = android.os.Build.BRAND;

    public static int getNetType(Context context) {
        return Device.getNetType();
    }
}
