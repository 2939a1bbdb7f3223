package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.torbedor.iReader.app.APP;

import java.io.Closeable;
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

    public static int dipToPixel(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density);
    }

    /** Dip to pixels, rounded, at least 1 for a positive size. */
    public static int dipToPixel2(Context context, float dip) {
        int px = Math.round(dip * context.getResources().getDisplayMetrics().density);
        return px == 0 && dip > 0 ? 1 : px;
    }

    public static int dipToPixel2(float dip) {
        return dipToPixel2(APP.getAppContext(), dip);
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static void setContentDesc(View view, String desc) {
        if (view != null) {
            view.setContentDescription(desc);
        }
    }

    /** A rounded rectangle filled with the fill colour, with a stroke of the stroke colour. */
    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, int radius, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    /**
     * Whether the pay and promotion parts of the app stay hidden (a setting, off by default).
     */
    public static boolean needGone() {
        return com.torbedor.iReader.DB.SPHelper.getInstance().getBoolean("need_gone", false);
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
