package com.torbedor.iReader.ui.window;

/** Taps on a window's bar buttons: the window's id, the button's id, its type and its position. */
public interface ListenerMenuBar {
    void onMenuBar(int windowsID, int iconi, int type, int pos);
}
