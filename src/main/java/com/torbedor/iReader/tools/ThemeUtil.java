package com.torbedor.iReader.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.read.Config.ConfigMgr;

/** The app theme's pieces: the title bar's background, dark at night. */
public class ThemeUtil {
    public static Drawable getTitleBarBackground() {
        return new ColorDrawable(ConfigMgr.getInstance().getReadConfig().isNightMode() ? 0xFF303030 : 0xFFFFFFFF);
    }
}
