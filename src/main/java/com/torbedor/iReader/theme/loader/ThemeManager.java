package com.torbedor.iReader.theme.loader;

import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;

/**
 * Gives the current theme's resources; the app's own resources make the default theme.
 */
public class ThemeManager {
    public static final ThemeManager instance = new ThemeManager();

    public static ThemeManager getInstance() {
        return instance;
    }

    public Drawable getDrawable(int resId) {
        return APP.getAppContext().getResources().getDrawable(resId, null);
    }

    public int getColor(int resId) {
        return APP.getAppContext().getResources().getColor(resId, null);
    }
}
