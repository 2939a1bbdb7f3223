/*
 * Adapts ResultCallback so subclasses only implement onError and onResult; filter passes the
 * holder through unchanged and raw HTTP events are ignored.
 */
package app.feedback;

import http.HttpEvent;

/**
 * 数据接口适配
 */
public abstract class EmptyResultListener<T> implements ResultCallback<T> {

    @Override
    public GenericHolder filter(GenericHolder<T> genericHolder) {
        return genericHolder;
    }

    @Override
    public void onHttpEvent(HttpEvent event, int what, Object param) {
        // no impl
    }
}
