/*
 * Single callback notified in response to a touch event.
 */
package app.bookshelf;

/**
 * 响应Touch事件回调接口
 */

public interface TouchCallback
{
    void OnTouchCallBack();
}
