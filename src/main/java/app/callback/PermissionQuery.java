package app.callback;

import android.content.Context;

/**
 * 权限查询接口
 */
public interface PermissionQuery {
    /**
     * 检查权限
     * @param context 上下文
     * @param permission 权限
     * @return 是否已授权
     */
    boolean hasPermission(Context context, String permission);
}
