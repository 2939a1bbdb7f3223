package app.reader.listener;

import android.os.Bundle;

/**
 * 事件回调接口
 */
public interface ReaderEventListener {

    /**
     * 显示状态切换回调
     *
     * @param isShow 是否显示
     */
    void onToggle(boolean isShow);

    /**
     * 数据回调
     *
     * @param bundle data
     */
    void onDataLoaded(Bundle bundle);

}
