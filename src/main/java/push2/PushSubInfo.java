/*
 * Key–value pair for one push subscription tag, serialized by PushHelper.
 */
package push2;

public class PushSubInfo {
    public String key = "";  // 订阅标签名称
    public String value = "";  // 订阅标签的值
}
