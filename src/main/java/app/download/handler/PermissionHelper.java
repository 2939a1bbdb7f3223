package app.download.handler;

import android.app.Activity;

import app.callback.PermissionChecker;
import app.callback.PermissionResultCallback;
import app.core.ActivityTracker;
import app.download.ui.AppContext;

/**
 * Storage permission for the ad downloads, through the checker set-up registers.
 */
public class PermissionHelper {
    public static boolean hasPermission(String permission) {
        PermissionChecker checker = AppContext.getPermissionChecker();
        return checker != null && AppContext.getContext() != null && checker.hasPermission(AppContext.getContext(), permission);
    }

    /** Asks from the activity in front; with none to ask from, the permission is denied. */
    public static void requestPermission(String[] permissions, final PermissionCallback callback) {
        PermissionChecker checker = AppContext.getPermissionChecker();
        Activity activity = ActivityTracker.getInstance().getActivities().isEmpty() ? null : ActivityTracker.getInstance().getActivities().peek();
        if (checker == null || activity == null) {
            callback.onDenied(permissions[0]);
            return;
        }
        checker.requestPermissions(activity, permissions, callback);
    }

    public interface PermissionCallback extends PermissionResultCallback {
    }
}
