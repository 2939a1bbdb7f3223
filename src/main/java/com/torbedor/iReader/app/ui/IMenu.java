package com.torbedor.iReader.app.ui;

/**
 * Heights, in pixels, that menus leave for the status bar (head) and the navigation bar (foot).
 */
public class IMenu {
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;
}
