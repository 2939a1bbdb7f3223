package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * A dialog's answer: type 11 for its confirm button, 12 for cancel; value carries the dialog's
 * extra state, such as its check box.
 */
public interface IDefaultFooterListener {
    int EVENT_OK = 11;
    int EVENT_CANCEL = 12;

    void onEvent(int type, Object value);
}
