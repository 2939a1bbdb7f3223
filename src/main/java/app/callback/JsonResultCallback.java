package app.callback;

import org.json.JSONObject;

/**
 * JSON 结果回调
 */
public interface JsonResultCallback {
    /**
     * 回调结果
     * @param tag 标签
     * @param code 状态码
     */
    void onJsonResult(String tag, int code, JSONObject jsonObject);
}
