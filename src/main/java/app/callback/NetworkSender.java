package app.callback;

import java.util.Map;

/**
 * 网络发送器
 */
public interface NetworkSender {
    /**
     * 发送 POST JSON 请求
     * @param url 请求 URL
     * @param body 请求体
     * @param param 参数
     * @param callback 回调
     */
    void postJson(String url, String body, Map<String,Object> param,ErrorCallback callback);

    /**
     * 上传字节数据
     * @param url 上传 URL
     * @param data 数据
     * @param fileKey 文件 Key
     * @param extra 额外参数
     * @param callback 回调
     */
    void uploadBytes(String url, byte[] data, String fileKey, int extra, ErrorCallback callback);

}
