package com.torbedor.iReader.app.ui;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

/**
 * Heights, in pixels, that menus leave for the status bar (head) and the navigation bar (foot).
 */
public class IMenu {
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;

    /** The local files' sort menu: by name (1), by time (2), by type (3). */
    public static ArrayList<MenuItem> initLoaclMenu() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(APP.getString(R.string.file_sort_name), 1));
        menus.add(new MenuItem(APP.getString(R.string.file_sort_time), 2));
        menus.add(new MenuItem(APP.getString(R.string.file_sort_type), 3));
        return menus;
    }

    /** The comic reader's menu: chapters (1), danmu (15), settings (4), night (14). */
    public static ArrayList<MenuItem> initCartoonReadMenu() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(APP.getString(R.string.cartoon_menu_chapters), 1));
        menus.add(new MenuItem(APP.getString(R.string.cartoon_menu_danmu), 15));
        menus.add(new MenuItem(APP.getString(R.string.cartoon_menu_settings), 4));
        menus.add(new MenuItem(APP.getString(R.string.cartoon_menu_night), 14));
        return menus;
    }
}
