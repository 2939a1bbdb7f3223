package app.callback;

import org.json.JSONObject;

/**
 * JSON 数据源
 */
public interface JsonSource {
    /**
     * 转换为 JSON 对象
     * @return JSON 对象
     */
    JSONObject toJson();
}
