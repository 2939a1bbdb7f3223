package com.torbedor.iReader.ui.window;

/**
 * Told when a window opens and closes.
 */
public interface ListenerWindowStatus {
    void onOpened(int id);

    void onClosed(int id);
}
