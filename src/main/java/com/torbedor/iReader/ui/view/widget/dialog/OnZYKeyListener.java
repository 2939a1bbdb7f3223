package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.KeyEvent;

/**
 * A key on a dialog; true when it is used up.
 */
public interface OnZYKeyListener {
    boolean onKeyCallback(ZYDialog dialog, int key, KeyEvent event);
}
