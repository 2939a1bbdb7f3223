package com.torbedor.iReader.tools;

import java.util.Map;
import java.util.Locale;
import java.text.SimpleDateFormat;
import java.text.ParseException;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuff;
import android.graphics.ColorFilter;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.torbedor.iReader.app.APP;

import java.lang.reflect.Field;

/**
 * Reflection, screen and system helpers.
 */
public class Util {

    /**
     * Sets the field declared by the object's own class; does nothing when it has none.
     */
    public static void setField(Object obj, String name, Object value) {
        if (obj == null) {
            return;
        }
        try {
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Throwable e) {
        }
    }

    /**
     * Sets the field on the first class up the hierarchy that declares it.
     */
    public static void setFieldAllClass(Object obj, String name, Object value) {
        if (obj == null) {
            return;
        }
        Field field = getFieldInClass(obj.getClass(), name);
        if (field != null) {
            try {
                field.set(obj, value);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The accessible field of that name on the class or its superclasses, or null.
     */
    public static Field getFieldInClass(Class<?> clazz, String name) {
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    public static int getStatusBarHeight() {
        Resources res = APP.getAppContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the navigation bar below the content: the real screen height less the usable one.
     */
    public static int getBottomStatusHeight(Activity activity) {
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        activity.getWindowManager().getDefaultDisplay().getMetrics(usable);
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }

    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity != null) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /** The server's clock less the phone's, from the last response's Date header. */
    public static volatile Long serverTimeOffset;

    /**
     * "k=v&k=v" in the map's order; values go in as given (callers encode what needs it).
     */
    public static String getUrledParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Takes the server's time from response headers (a map with lower-case names): its clock in
     * milliseconds ("x-server-time") when it sends one, else the "date" header.
     */
    public static void setServerTimeFromHeader(Object headers) {
        if (!(headers instanceof Map)) {
            return;
        }
        Object millis = ((Map<?, ?>) headers).get("x-server-time");
        if (millis != null && String.valueOf(millis).matches("\\d+")) {
            serverTimeOffset = Long.parseLong(String.valueOf(millis)) - System.currentTimeMillis();
            return;
        }
        Object date = ((Map<?, ?>) headers).get("date");
        if (date == null) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            serverTimeOffset = format.parse(String.valueOf(date)).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            LOG.E("Util", "bad date header " + date);
        }
    }

    /** The server's time in milliseconds when a response has told it, else the phone's. */
    public static long getServerTimeOrPhoneTime() {
        Long offset = serverTimeOffset;
        return System.currentTimeMillis() + (offset == null ? 0 : offset);
    }

    /** Dims images for night reading. */
    public static ColorFilter getNightModeColorFilter() {
        return new PorterDuffColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
    }
}
