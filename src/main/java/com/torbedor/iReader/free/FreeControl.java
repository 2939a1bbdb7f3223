package com.torbedor.iReader.free;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The app's reading mode as the server configured it and the settings keep it: normal, free
 * (no-charge reading with the welfare page) or lite. The home tabs follow it.
 */
public class FreeControl {
    public static final String KEY_MODE = "free_control_mode";
    public static final String KEY_SHOW_WELFARE = "free_control_show_welfare";
    public static final int MODE_NORMAL = 0;
    public static final int MODE_FREE = 1;
    public static final int MODE_LITE = 2;

    private static final FreeControl instance = new FreeControl();

    public static FreeControl getInstance() {
        return instance;
    }

    public int getMode() {
        return SPHelper.getInstance().getInt(KEY_MODE, MODE_NORMAL);
    }

    public boolean isCurrentFreeMode() {
        return getMode() == MODE_FREE;
    }

    public boolean isCurrentLiteMode() {
        return getMode() == MODE_LITE;
    }

    /** The welfare tab belongs to free mode and shows only while its switch is on. */
    public boolean isShowWelfare() {
        return isCurrentFreeMode() && SPHelper.getInstance().getBoolean(KEY_SHOW_WELFARE, false);
    }
}
