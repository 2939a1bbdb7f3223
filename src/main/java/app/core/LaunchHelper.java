package app.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the first screen after the start; the mode tells how the app was started (1: a scheme
 * link opened a page directly).
 */
public class LaunchHelper {
    public static int launchMode = 0;

    public static void setLaunchMode(int mode) {
        launchMode = mode;
    }

    public static void launch(Activity activity, Intent target) {
        activity.startActivity(target);
    }
}
