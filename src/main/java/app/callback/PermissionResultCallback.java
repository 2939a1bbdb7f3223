/*
 * Receives a permission outcome; PermissionHelper reports either a grant or the denied permission.
 */
package app.callback;

/**
 * 权限结果回调
 */
public interface PermissionResultCallback {
    void onGranted();
    void onDenied(String permission);
}
