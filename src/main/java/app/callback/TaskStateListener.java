package app.callback;

import android.support.annotation.NonNull;

import app.download.event.DownloadEventModel;

/**
 * 任务状态监听器
 */
public interface TaskStateListener {
    /**
     * 任务开始
     * @param model 事件模型
     */
    void onTaskStart(@NonNull DownloadEventModel model);

    /**
     * 任务停止/完成
     * @param model 事件模型
     */
    void onTaskStop(@NonNull DownloadEventModel model);
}
