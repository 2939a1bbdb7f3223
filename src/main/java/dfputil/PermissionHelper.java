package dfputil;

import android.os.Build;

/** Whether permissions are asked at run time (API 23 and up) or granted at install. */
public class PermissionHelper {
    public static boolean runtimePermissions;

    public static void init() {
        runtimePermissions = Build.VERSION.SDK_INT >= 23;
    }
}
