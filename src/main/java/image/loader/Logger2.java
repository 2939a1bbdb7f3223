package image.loader;

/**
 * 提供LOG输出，通用一个接口处理
 */
public interface Logger2 {

    /**
     * Log at warning level
     *
     * @param msg log message
     */
    void warn(String msg);

    /**
     * Same as warn(msg), with a tag attached.
     */
    void warn(String tag, String msg);

    /**
     * Log at debug level
     *
     * @param msg log message
     */
    void debug(String msg);

    void debug(String tag, String msg);
}
