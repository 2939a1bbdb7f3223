package app.feedback;

/**
 * 结果处理回调
 */
public abstract class ResultHandler {

    /**
     * 处理返回的数据
     *
     * @param holder 返回的数据
     */
    public abstract void handle(ResultHolder holder);

}
