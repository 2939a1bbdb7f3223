package com.torbedor.iReader.tools;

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

    /**
     * True when paid content (VIP, listen, category, welfare) and its tips must stay hidden, as the
     * stored "need_gone" switch says.
     */
    public static boolean needGone() {
        return com.torbedor.iReader.DB.SPHelper.getInstance().getBoolean("need_gone", false);
    }
}
