package app.callback;

/**
 * 错误回调接口
 */
public interface ErrorCallback {
    /**
     * 发生错误
     * @param error 异常对象
     */
    void onError(Throwable error);

    /**
     * 消息回调
     * @param message 消息内容
     */
    void onMessage(String message);
}
