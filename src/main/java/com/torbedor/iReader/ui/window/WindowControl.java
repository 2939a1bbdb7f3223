package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The windows (menus, panels) that an activity shows over its content at the bottom, by id; the
 * back or menu key closes them.
 */
public class WindowControl implements IWindowControl {
    public final Activity activity;
    public final SparseArray<View> windows = new SparseArray<>();

    public WindowControl(Activity activity) {
        this.activity = activity;
    }

    public void show(int id, View window) {
        dissmiss(id);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(window, params);
        windows.put(id, window);
    }

    public void dissmiss(int id) {
        View window = windows.get(id);
        if (window != null) {
            ((ViewGroup) window.getParent()).removeView(window);
            windows.remove(id);
        }
    }

    public boolean isShowing(int id) {
        return windows.get(id) != null;
    }

    /** A menu may show when no window is showing. */
    public boolean canShowMenu() {
        return windows.size() == 0;
    }

    public boolean canOpenMenu() {
        return !activity.isFinishing();
    }

    /** The back or menu key closes the windows that show, and is used up. */
    public boolean dispathKey(KeyEvent event) {
        if (windows.size() == 0 || (event.getKeyCode() != KeyEvent.KEYCODE_BACK && event.getKeyCode() != KeyEvent.KEYCODE_MENU)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            while (windows.size() > 0) {
                dissmiss(windows.keyAt(0));
            }
        }
        return true;
    }

    /* The readers' menu checks (comicui). The menu windows have ids 900000000 and up. */

    /** A menu window shows, which a toggle would close. */
    public boolean canCloseMenu() {
        return hasShowMenu();
    }

    public boolean hasShowMenu() {
        for (int i = 0; i < windows.size(); i++) {
            if (windows.keyAt(i) >= 900000000) {
                return true;
            }
        }
        return false;
    }

    public boolean hasShowWindow() {
        return windows.size() > 0;
    }

    public void dismissWithoutAnimation(int id) {
        dissmiss(id);
    }
}
