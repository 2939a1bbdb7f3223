package com.torbedor.iReader.local.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The local file list; it keeps the sort type chosen from the menu.
 */
public class LocalListView extends ListView {
    public int sortType;

    public LocalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
}
