package app.feedback;

import http.HttpEventListener;

/**
 * 网络操作数据回调
 *
 * @param <T> data
 */
public interface ResultCallback<T> extends HttpEventListener {

    /**
     * 出错回调
     *
     * @param code error code
     * @param msg  error msg
     */
    void onError(int code, String msg);

    /**
     * 过滤数据
     *
     * @param holder T
     * @return 过滤后的数据
     */
    GenericHolder<T> filter(GenericHolder<T> holder);

    /**
     * 数据回调
     *
     * @param holder T
     */
    void onResult(GenericHolder<T> holder);
}
