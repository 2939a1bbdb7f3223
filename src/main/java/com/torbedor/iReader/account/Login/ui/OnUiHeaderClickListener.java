package com.torbedor.iReader.account.Login.ui;

/**
 * A tap on a page header's button.
 */
public interface OnUiHeaderClickListener {
    enum Position {
        left, right
    }

    void onHeaderClick(Position mPosition);
}
