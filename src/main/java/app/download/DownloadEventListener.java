package app.download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;

/**
 * 下载事件监听器接口
 */
public interface DownloadEventListener {
    /**
     * 任务信息
     * @param task 下载信息
     */
    void onTaskInfo(@NonNull DownloadInfo task);

    /**
     * 任务错误
     * @param task 下载信息
     * @param e 异常
     * @param errorMessage 错误消息
     */
    void onTaskError(@NonNull DownloadInfo task, BaseException e, String errorMessage);

    /**
     * 任务消息
     * @param task 下载信息
     * @param message 消息
     */
    void onTaskMessage(@NonNull DownloadInfo task, String message);

    /**
     * 下载完成
     * @param task 下载信息
     * @param message 消息
     */
    void onTaskFinish(@Nullable DownloadInfo task, String message);

    /**
     * 下载开始
     * @param model 模型
     * @param listener 下载监听器
     * @param settings 设置
     */
    void onDownloadStart(@NonNull AdModel model, @Nullable DownloadListener listener, @Nullable AdSettings settings);
}
