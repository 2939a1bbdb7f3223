package app.callback;

/**
 * 传输控制接口
 */
public interface TransferControl {
    /**
     * 尝试获取传输许可
     * @param count 数量
     * @param key 标识
     * @param condition 条件
     * @param delay 延迟
     * @return 是否可以继续
     */
    boolean tryAcquire(int count,String key,boolean condition,long delay);

    /**
     * 获取当前偏移
     * @return 偏移量
     */
    long getOffset();

    /**
     * 设置偏移
     * @param offset 偏移量
     */
    void setOffset(long offset);

    /**
     * 是否已暂停
     * @return 是否暂停
     */
    boolean isPaused();

    /**
     * 暂停传输
     */
    void pause();

    /**
     * 是否已取消
     * @return 是否取消
     */
    boolean isCancelled();

    /**
     * 取消传输
     */
    void cancel();
}
