package com.torbedor.iReader.ui.window;

import android.view.View;

/**
 * Shows an activity's windows (menus, panels) by id.
 */
public interface IWindowControl {
    void show(int id, View window);

    boolean isShowing(int id);
}
