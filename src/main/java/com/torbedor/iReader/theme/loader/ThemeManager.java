package com.torbedor.iReader.theme.loader;

import android.graphics.drawable.Drawable;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;

import themeapply.ThemeApplyListener;

/**
 * Gives the current theme's resources; the app's own resources make the default theme. The theme
 * in use (mode 0 the default, else a downloaded theme's file) is recorded; no theme package format
 * is set out, so every theme's resources stay the app's own.
 */
public class ThemeManager {
    public static final ThemeManager instance = new ThemeManager();
    public static final String KEY_THEME_MODE = "theme_mode";
    public static final String KEY_THEME_PATH = "theme_path";

    public static ThemeManager getInstance() {
        return instance;
    }

    public Drawable getDrawable(int resId) {
        return APP.getAppContext().getResources().getDrawable(resId, null);
    }

    public int getColor(int resId) {
        return APP.getAppContext().getResources().getColor(resId, null);
    }

    /** Records the theme in use; a downloaded theme whose file is gone fails. */
    public void setThemeMode(int mode, String themePath, ThemeApplyListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        if (mode != 0 && !FILE.isExist(themePath)) {
            if (listener != null) {
                listener.onFail();
            }
            return;
        }
        SPHelper.getInstance().setInt(KEY_THEME_MODE, mode);
        SPHelper.getInstance().setString(KEY_THEME_PATH, mode == 0 ? "" : themePath);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
