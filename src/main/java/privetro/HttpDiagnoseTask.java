/*
 * Sends one request to the host through HttpChannel and times it from just before the request
 * until the channel reports a failure or a response. The event listener turns those events into
 * either a ResultCallback error or an HttpDiagnoseResult holding the response text and the elapsed
 * time, and then calls onDone. cancel stops the channel and calls onCancel. startTime and endTime
 * are fields shared by execute and the listener callback.
 */
package privetro;

import android.text.TextUtils;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;
import com.torbedor.net.HttpChannel;

import http.HttpEvent;
import http.HttpEventListener;

public class HttpDiagnoseTask extends DiagnoseTask<HttpDiagnoseResult> {
    public HttpChannel channel;
    public long startTime;
    public long endTime;

    public HttpDiagnoseTask(ResultCallback<HttpDiagnoseResult> callback, String host) {
        super(callback, host);
    }

    @Override
    public void execute() {
        // Returns before any channel exists. The listener still gets onDone here.
        if (TextUtils.isEmpty(host)) {
            if (resultCallback != null) {
                resultCallback.onError(new DiagnoseException("地址不能为空"));
            }
            if (listener != null) {
                listener.onDone();
            }
            return;
        }

        channel = new HttpChannel();

        channel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int type, Object evt) {
                switch (type) {
                    // request failed
                    case 0:
                        endTime = System.currentTimeMillis();
                        if (resultCallback != null) {
                            resultCallback.onError(new DiagnoseException("请求失败", endTime - startTime));

                        }
                        if (listener != null) {
                            listener.onDone();
                        }
                        break;
                    // response received
                    case 5:
                        endTime = System.currentTimeMillis();

                        // A null payload returns here without any callback and without onDone.
                        if (evt == null) {
                            return;
                        }

                        // The payload is cast to String, so any other type for this event throws
                        // ClassCastException.
                        String resultStr = (String) evt;
                        HttpDiagnoseResult result = new HttpDiagnoseResult();
                        result.setResponse(resultStr);
                        result.setTime(endTime - startTime);

                        if (resultCallback != null) {
                            resultCallback.onSuccess(result);
                        }
                        if (listener != null) {
                            listener.onDone();
                        }
                        break;
                    // Other event types are ignored: they neither report a result nor advance a
                    // queue.
                    default:
                        break;
                }
            }
        });

        // Set after the listener is installed and just before the request, so the elapsed time
        // covers only the request.
        startTime = System.currentTimeMillis();

        channel.request(host);

    }

    @Override
    public void cancel() {
        // Before execute has built a channel, including after an empty-host failure, cancel does
        // nothing and sends no onCancel.
        if (channel != null) {
            channel.cancel();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

}
