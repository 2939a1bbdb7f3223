package com.torbedor.iReader.app;

/**
 * Keeps the system bars' colours as the window first had them.
 */
public class SystemBarUtil {
    public static int defaultNavigationBarColor;

    public static void setDefaultNavigationBarColor(int color) {
        defaultNavigationBarColor = color;
    }
}
