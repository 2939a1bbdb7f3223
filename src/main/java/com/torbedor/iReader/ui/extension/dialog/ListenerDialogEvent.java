package com.torbedor.iReader.ui.extension.dialog;

/**
 * Gets the answer of a dialog shown through APP.showDialog: which 1 for a button, with msg true
 * (confirm) or false (cancel) and the button's position; which 0 when it closed otherwise. obj is
 * the value given when the dialog was shown.
 */
public interface ListenerDialogEvent {
    void onEvent(int which, Object msg, Object obj, int position);
}
