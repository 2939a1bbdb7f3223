package app.download3;

import java.util.HashMap;

/**
 * 下载任务
 */
public interface DownloadTask {

    /**
     * Parameters are typed as Object. Request headers go separately through setHeaders, as
     * strings.
     */
    void setParams(HashMap<String, Object> params);

    void setHeaders(HashMap<String, String> headers);

    /**
     * 开始下载
     */
    void start();

    /**
     * 停止下载
     */
    void pause();

    /**
     * 从暂停状态中恢复下载
     */
    void resume();

    /**
     * 取消下载
     */
    void cancel();

    /**
     * 是否正在下载
     */
    boolean isRunning();

    /**
     * 设置当前下载进度
     * @param downloaded 当前下载进度
     * @param total	整个文件大小
     */
    void setProgress(int downloaded, int total);

    Object getExtra(String key);


}
