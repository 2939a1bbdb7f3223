/*
 * Callback that receives a single boolean result and returns nothing.
 */
package app.callback;

/**
 * 布尔回调接口
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
