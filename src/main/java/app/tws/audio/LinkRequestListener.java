/*
 * Turns the HTTP response to a chapter link request into a LinkCallback result. onHttpEvent
 * reports an error on message type 0 and parses the payload on type 5 when it is a String; other
 * types are ignored. The JSON yields either the first entry of its body array as the download URL
 * or an error code and message. Both outcomes are passed back together with the original
 * ChapterRequest.
 */
package app.tws.audio;

import android.support.annotation.NonNull;

import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 章节链接请求后回调
 *
 */
public class LinkRequestListener implements HttpEventListener {

    /**
     * Held weakly; once the callback has been collected, every notification is dropped.
     */
    public WeakReference<LinkCallback> callbackRef;
    public ChapterRequest request;

    public LinkRequestListener(LinkCallback callback, @NonNull ChapterRequest request) {
        callbackRef = new WeakReference<>(callback);
        this.request = request;
    }

    @Override
    public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
        switch (msgType) {
            // 网络出错
            case 0: {
                // Uses the event's String message when it has one, otherwise a fallback naming the
                // book and chapter ids chosen by dataType.
                notifyFailure(-1, msgObj instanceof String ? (String) msgObj
                        : "请求数据下载地址出错" + request.getBookId() + "_" + request.getChapterId());
                break;
            }
            // 数据接收完成
            case 5: {
                if (msgObj instanceof String) {
                    String json = (String) msgObj;
                    parseResponse(json);
                }
                break;
            }
        }
    }

    private void notifySuccess(String downloadUrl) {
        if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().onSuccess(request, downloadUrl);
        }
    }

    private void notifyFailure(int code, String message) {
        if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().onError(request, code, message);
        }
    }

    private void parseResponse(String body) {
        if (callbackRef == null || callbackRef.get() == null) {
            return;
        }
        LOG.D("TWS", "获取链接数据：" + body);
        try {
            JSONObject root = new JSONObject(body);
            int code = root.optInt("code");
            // Code 0 means success: {"code":0,"body":["u"]} reports "u", while
            // {"code":3,"msg":"m"} reports error 3 with "m". A missing code also reads as 0.
            if (code == 0) {
                JSONArray bodyArray = root.optJSONArray("body");
                // A missing body leaves bodyArray null, so length() throws and the catch reports
                // error 2; an empty array gives error 6.
                if (bodyArray.length() > 0) {
                    notifySuccess(bodyArray.getString(0));
                } else {
                    notifyFailure(6, "链接数据为空");
                }
            } else {
                notifyFailure(code, root.optString("msg"));
            }
        } catch (Throwable e) {
            // Any failure while parsing or reading, malformed JSON included, becomes error 2.
            notifyFailure(2, "链接数据解析失败");
        }
    }
}
