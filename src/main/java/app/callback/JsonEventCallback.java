package app.callback;

import org.json.JSONObject;

/**
 * JSON事件回调
 */
public interface JsonEventCallback {
    /**
     * 事件回调
     * @param cpId 标识
     * @param tag 标签
     * @param name 名称
     * @param params 数据
     */
    void onEvent(int cpId,String tag,String name,JSONObject params);
}
