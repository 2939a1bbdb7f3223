/*
 * Turns raw HTTP events from the HttpChannel base into typed results for one ResultCallback. The
 * constructor installs a listener on the base class. A string response is read as JSON with code,
 * msg and body fields, and the body is handed to the subclass's parseBody. The result then goes
 * through the listener's filter and is posted to the main thread as onResult. A non-zero code, a
 * JSON failure or event 0 becomes onError, and any other event is forwarded as onHttpEvent, also
 * on the main thread. Call setListener before the response arrives, or it is dropped.
 */
package app.feedback;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.net.HttpChannel;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 网络获取数据工具
 *
 * @param <T> extract data
 */
public abstract class HttpJsonChannel<T> extends HttpChannel {

    public static final String TAG = "HttpJsonChannel";

    /**
     * Bound to the main looper, so every listener call made through dispatchError, dispatchEvent
     * or postResult runs on the UI thread.
     */
    public Handler         mainHandler;
    /**
     * Read once on the network event thread and again inside each posted runnable; if it is null
     * at either point, nothing is delivered.
     */
    public ResultCallback<T> listener;

    public HttpJsonChannel() {
        mainHandler = new Handler(Looper.getMainLooper());
        super.setHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpEvent event, int what, final Object param) {
                if (null == listener) {
                    return;
                }

                // Only event 5 carrying a String is parsed; event 5 with any other payload falls
                // through to dispatchEvent, unless what is 0.
                if (5 == what && param instanceof String) {
                    try {
                        JSONObject json = new JSONObject((String) param);
                        int code = json.getInt(ParamKeys.CODE);
                        String msg = json.getString(ParamKeys.MSG);

                        // A code of 0 is success, so holder.count is always 0 here; msg must be
                        // present even on success, or getString throws and the JSON error path is
                        // taken.
                        if (code == 0) {
                            String body = json.getString(ParamKeys.BODY);
                            GenericHolder<T> holder = new GenericHolder<>();
                            holder.count = code;
                            holder.name = msg;
                            holder.value = parseBody(body);

                            // filterResult runs synchronously on the thread that raised the event,
                            // before the post; only onResult moves to the main thread, and a null
                            // returned by filter is passed on as is.
                            postResult(filterResult(holder));
                        } else {
                            dispatchError(code, msg);
                        }
                    } catch (JSONException e) {
                        // The exception text is appended with no separator, and the code is -9999,
                        // so it cannot clash with the success code 0.
                        dispatchError(ParamKeys.CODE_ERROR_JSON, "invalid json" + e.getMessage());
                    }

                } else if (what == 0) {
                    // The error reported for event 0 carries code 0, the same number that means
                    // success in a JSON response.
                    dispatchError(what, "EVENT_ON_ERROR");
                } else {
                    dispatchEvent(event, what, param);
                }
            }
        });
    }

    /**
     * 解析并实例化返回到网络数据
     *
     * @param result json
     * @return T value
     * @throws JSONException JSONException
     */
    public abstract T parseBody(String result) throws JSONException;

    @Override
    public void requestGet(String executeUrl) {
        // A null or empty URL starts no request and produces no callback at all.
        if (TextUtils.isEmpty(executeUrl)) {
            return;
        }
        super.requestGet(executeUrl);
    }

    @Override
    public void requestPost(String executeUrl, byte[] postData) {
        if (TextUtils.isEmpty(executeUrl)) {
            return;
        }
        super.requestPost(executeUrl, postData);
    }

    public void setListener(ResultCallback<T> listener) {
        this.listener = listener;
    }

    private void dispatchError(final int code, final String msg) {
        if (null == listener) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is re-read here, so one cleared with setListener(null) after
                // posting is not called.
                ResultCallback<T> current = listener;
                if (null != current) {
                    current.onError(code, msg);
                }
            }
        });
    }

    private void dispatchEvent(final HttpEvent event, final int what, final Object param) {
        if (null == listener) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ResultCallback<T> current = listener;
                if (null != current) {
                    current.onHttpEvent(event, what, param);
                }
            }
        });
    }

    private void postResult(final GenericHolder<T> holder) {
        if (null == listener) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ResultCallback<T> current = listener;
                if (null != current) {
                    current.onResult(holder);
                }
            }
        });
    }

    private GenericHolder<T> filterResult(GenericHolder<T> holder) {
        // Returns null when no listener is set; postResult then returns early because the same
        // null check fails there.
        return null != listener ? listener.filter(holder) : null;
    }
}
