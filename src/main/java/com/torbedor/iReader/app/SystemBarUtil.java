package com.torbedor.iReader.app;

/**
 * Keeps the system bars' colours as the window first had them.
 */
public class SystemBarUtil {
    public static int defaultNavigationBarColor;

    /** Hides the navigation bar of the screen (it comes back on a swipe). */
    public static void closeNavigationBar(android.app.Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void setDefaultNavigationBarColor(int color) {
        defaultNavigationBarColor = color;
    }

    /** The status bar tint of the activity, enabled or not. */
    public static com.torbedor.iReader.app.ui.SystemBarTintManager getSystemBar(android.app.Activity activity, boolean enabled) {
        com.torbedor.iReader.app.ui.SystemBarTintManager manager = new com.torbedor.iReader.app.ui.SystemBarTintManager(activity);
        manager.setStatusBarTintEnabled(enabled);
        return manager;
    }

    public static void setSystemBarEnabled(com.torbedor.iReader.app.ui.SystemBarTintManager manager, boolean enabled) {
        manager.setStatusBarTintEnabled(enabled);
    }
}
