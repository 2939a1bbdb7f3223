/*
 * Contract for configuring and launching an external document viewer: callers set options through
 * the setters, then call openFile, which applies them.
 */
package wps.open;

public interface WpsBridge {

    /**
     * Values for setOpenMode; IntentWpsBridge sends them as names and falls back to "Normal" for
     * any other value.
     */
    int MODE_READ_ONLY = 1;
    int MODE_READ_MODE = 2;
    int MODE_SAVE_ONLY = 3;
    int MODE_NORMAL = 0;

    /**
     * Returns whether the viewer launch was started for the given path.
     */
    boolean openFile(String filePath);

    /**
     * 设置是否发送保存广播
     */
    void setSendSaveBroad(boolean sendSaveBroad);

    /**
     * 设置是否发送关闭广播
     */
    void setSendCloseBroad(boolean sendCloseBroad);

    /**
     * 设置调用WPS界面的包名
     */
    void setThirdPackage(String thirdPackage);

    /**
     * 设置是否清空WPS缓存数据
     */
    void setClearBuffer(boolean clearBuffer);

    /**
     * 设置是否清除阅读痕迹
     */
    void setClearTrace(boolean clearTrace);

    /**
     * 设置是否删除本地文档
     */
    void setClearFile(boolean clearFile);

    /**
     * 设置是否自动跳转
     */
    void setAutoJump(boolean autoJump);

    /**
     * 设置跳转进度
     */
    void setViewProgress(float viewProgress);

    /**
     * 设置打开文件时的模式
     */
    void setOpenMode(int openMode);

    void setSavePath(String path);

    /**
     * IntentWpsBridge reads this value as a percentage and divides it by 100.
     */
    void setViewScale(int viewScale);

    void setViewScrollX(int viewScrollX);

    void setViewScrollY(int viewScrollY);

}
