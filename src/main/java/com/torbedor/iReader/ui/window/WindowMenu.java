/*
 * Builds a grid of tappable text entries from a list of menu items and passes taps and long taps,
 * with the tapped item and its view, to the one IWindowMenu listener set through setIWindowMenu.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.vellelor.cata.akmh.R;

import java.util.List;

/**
 * A menu window of entries in a grid of setCol columns; a tap goes to its IWindowMenu.
 */
public class WindowMenu extends GridLayout {
    /**
     * Read at tap time, so it may be set before or after setMenus; while it is null, taps do
     * nothing.
     */
    public IWindowMenu listener;

    public WindowMenu(Context context) {
        super(context);
        setBackgroundResource(R.color.white);
    }

    /**
     * GridLayout fills rows left to right, so 3 columns hold 5 entries as a row of 3 and a row of
     * 2.
     */
    public void setCol(int col) {
        setColumnCount(col);
    }

    public void setMenus(List<MenuItem> menus) {
        // Drops the old entries, so each call replaces the menu instead of adding to it.
        removeAllViews();
        for (final MenuItem item : menus) {
            TextView entry = new TextView(getContext());
            entry.setText(item.mName);
            entry.setPadding(24, 24, 24, 24);
            entry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickItem(item, v);
                    }
                }
            });
            entry.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onLongClickItem(item, v);
                    }
                    // The long tap counts as handled even when no listener is set.
                    return true;
                }
            });
            addView(entry);
        }
    }

    public void setIWindowMenu(IWindowMenu listener) {
        this.listener = listener;
    }
}
