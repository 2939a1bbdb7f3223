/*
 * Listener for a task's lifecycle: start, finish, result, cancellation, retry decision and state
 * changes, with idle and busy state constants.
 */
package ui.callback;

/**
 * 通用的task状态监听回调
 */
public interface TaskListener {

    int STATE_IDLE = 0;
    int STATE_BUSY = 1;

    /**
     * task开始
     */
    void onStart();

    /**
     * task执行完成
     */
    void onFinish();

    /**
     * task结果回调
     */
    void onResult(int result, String message, String reason);

    /**
     * 处理完要不要重试
     */
    boolean shouldRetry(int result, String message);

    /**
     * 任务被中断
     */
    void onCancel();

    /**
     * 任务状态切换
     */
    void onStateChanged(int state);
}
