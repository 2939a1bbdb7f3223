/*
 * Keeps an activity and an on/off switch: while the switch is on, a colour passed in becomes that
 * activity's window status bar colour, and while it is off, colour calls do nothing.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;

/**
 * Colours an activity's status bar.
 */
public class SystemBarTintManager {
    public final Activity activity;
    public boolean enabled;

    public SystemBarTintManager(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStatusBarTintColor(int color) {
        if (enabled) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public void setStatusBarTintResource(int res) {
        setStatusBarTintColor(res);
    }
}
