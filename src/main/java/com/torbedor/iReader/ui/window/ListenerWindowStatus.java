package com.torbedor.iReader.ui.window;

/** Told when a window opens and when it closes. */
public interface ListenerWindowStatus {
    void onOpened(int state);

    void onClosed(int state);
}
