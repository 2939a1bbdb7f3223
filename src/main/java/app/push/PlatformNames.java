/*
 * Maps platform codes 1 and 2 to lowercase names in a SparseArray filled once at class load.
 */
package app.push;

import android.util.SparseArray;

public class PlatformNames {
    public final static int PLATFORM_ANDROID = 1;
    public final static int PLATFORM_IOS = 2;

    public final static SparseArray<String> NAMES = new SparseArray<String>();

    static {
        NAMES.put(PLATFORM_ANDROID, "android");
        NAMES.put(PLATFORM_IOS, "ios");
    }

    public static boolean isKnownPlatform(int platform) {
        return NAMES.indexOfKey(platform) >= 0;
    }

    /**
     * Returns null for a code with no entry; isKnownPlatform can check that first.
     */
    public static String getPlatformName(int platform) {
        return NAMES.get(platform);
    }
}
