package app.callback;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * 权限检查接口
 */
public interface PermissionChecker {
    /**
     * 请求权限
     * @param activity Activity
     * @param permissions 权限数组
     * @param callback 权限结果回调
     */
    void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions,
                           PermissionResultCallback callback);

    /**
     * 检查权限
     * @param context 上下文
     * @param permission 权限
     * @return 是否已授权
     */
    boolean hasPermission(@NonNull Context context, @NonNull String permission);

    /**
     * Forward the activity's permission result here so the callback given to requestPermissions
     * receives granted or denied.
     */
    void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
