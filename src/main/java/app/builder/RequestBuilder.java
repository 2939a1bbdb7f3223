package app.builder;

import android.support.annotation.NonNull;

import app.callback.ByteTransform;
import app.callback.DialogProvider;
import app.callback.JsonSource;
import app.callback.NetworkSender;
import app.callback.PermissionChecker;
import app.callback.ReadyCheck;
import app.callback.TaskStateListener;
import app.download.event.ClickEventConfig;
import app.download2.InitConfig;

/**
 * 请求构建器 - Fluent API
 * 支持链式调用配置
 */
public interface RequestBuilder {
    /**
     * 设置任务状态监听器
     * @param listener 任务状态监听器
     * @return 构建器自身
     */
    RequestBuilder setTaskListener(@NonNull TaskStateListener listener);

    /**
     * 设置初始化配置
     * @param mInitConfig 初始化配置
     * @return 构建器自身
     */
    RequestBuilder setPermissionRequest(InitConfig mInitConfig);

    /**
     * Sets the provider used for toasts and dialogs; returns this builder for chaining.
     */
    RequestBuilder setDialogProvider(@NonNull DialogProvider provider);

    /**
     * 设置字节数据转换器
     * @param transform 字节转换器
     * @return 构建器自身
     */
    RequestBuilder setByteTransform(ByteTransform transform);

    /**
     * 设置准备状态检查
     * @param check 准备状态检查
     * @return 构建器自身
     */
    RequestBuilder setReadyCheck(@NonNull ReadyCheck check);

    /**
     * 设置请求名称标识
     * @param name 请求名称
     * @return 构建器自身
     */
    RequestBuilder setName(String name);

    /**
     * Sets the click event configuration; returns this builder.
     */
    RequestBuilder setViewConfig(@NonNull ClickEventConfig viewConfig);

    /**
     * 完成构建
     */
    void build();

    /**
     * Sets the sender used for JSON posts and byte uploads.
     */
    RequestBuilder setNetworkSender(@NonNull NetworkSender networkSender);

    /**
     * Sets the checker that requests and checks runtime permissions.
     */
    RequestBuilder setPermissionChecker(@NonNull PermissionChecker permissionChecker);

    /**
     * Sets the source that supplies the JSON object.
     */
    RequestBuilder setJsonSource(@NonNull JsonSource jsonSource);
}
