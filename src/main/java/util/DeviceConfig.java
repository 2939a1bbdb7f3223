package util;

import android.os.Build;

/**
 * Device settings that screens lay themselves out by.
 */
public class DeviceConfig {
    /** Content may draw under a translucent status bar (Android 4.4 and later). */
    public static boolean immersiveStatusBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
}
