package com.torbedor.iReader.ui.extension.pop.item;

/**
 * One entry of a window menu: its text and the id that its listener switches on.
 */
public class MenuItem {
    public final String mName;
    public final int mId;

    public MenuItem(String name, int id) {
        mName = name;
        mId = id;
    }
}
