/*
 * Runtime-permission helper. On API 23 and later, requestPermissions keeps the callback in
 * pendingCallback and hands the request to the Activity with request code 1. The Activity must
 * then pass its own onRequestPermissionsResult arguments to this class so that the stored callback
 * gets an answer. Before API 23 no request is made and the callback is told the permission is
 * granted.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import app.callback.PermissionChecker;
import app.callback.PermissionResultCallback;

/**
 * 权限管理工具类 - 处理Android 6.0+运行时权限
 */
public class PermissionHelper implements PermissionChecker {
    public PermissionResultCallback pendingCallback;

    @Override
    public void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, PermissionResultCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.pendingCallback = callback;
            activity.requestPermissions(permissions, 1);
        } else if (callback != null) {
            callback.onGranted();
        }
    }

    @Override
    public boolean hasPermission(@Nullable Context context, @NonNull String permission) {
        // Returns false for a null context instead of calling ContextCompat.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result decides: for grants {GRANTED, DENIED} onGranted runs. Empty
        // results and the requestCode are both ignored.
        if (grantResults.length > 0 && pendingCallback != null) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                pendingCallback.onDenied(permissions[0]);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingCallback.onGranted();
            }
        }
    }
}
