package util;

import android.os.Build;

/**
 * Device settings that screens lay themselves out by.
 */
public class DeviceConfig {
    /** Content may draw under a translucent status bar (Android 4.4 and later). */
    public static boolean immersiveStatusBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /** What content keeps clear of at the screen's left, top, right and bottom (a cut-out's room): none here. */
    public static int[] getPaddings() {
        return new int[4];
    }
}
