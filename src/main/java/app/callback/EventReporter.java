package app.callback;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;

/**
 * 事件上报接口
 */
public interface EventReporter {
    /**
     * 上报下载开始事件
     * @param context 上下文
     * @param model 广告模型
     * @param listener 下载监听器
     * @param settings 广告设置
     */
    void reportStart(@Nullable Context context, @NonNull AdModel model,
                     @Nullable DownloadListener listener, @Nullable AdSettings settings);

    /**
     * 上报事件
     * @param context 上下文
     * @param model 广告模型
     * @param listener 下载监听器
     * @param settings 广告设置
     * @param eventTag 事件标签
     * @param eventName 事件名称
     */
    void reportEvent(@Nullable Context context, @NonNull AdModel model,
                     @Nullable DownloadListener listener, @Nullable AdSettings settings,
                     String eventTag, @NonNull String eventName);
}
