package dfputil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/** The fingerprint's small helpers. */
public class CommonUtils {

    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /** All the permissions granted; before run-time permissions, the install granted them. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (!PermissionHelper.runtimePermissions) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
