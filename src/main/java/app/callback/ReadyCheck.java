package app.callback;

/**
 * 准备状态检查接口
 */
public interface ReadyCheck {
    /**
     * 是否可执行
     * @return true表示可以执行
     */
    boolean isReady();
}
