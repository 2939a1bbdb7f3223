/*
 * Sends HTTP POST requests with a body chosen through one of the set...Body methods, either
 * asynchronously through enqueue or blocking through execute. A body must be set before sending,
 * and each setter replaces the body field, so the last one called wins. Both paths check the url
 * and the body, copy the inherited headers, attach the requestTag so NetExecutor.cancel can find
 * the call, and flatten the response into a NetResponse. Unlike GetExecutor, no CacheControl or
 * query map is applied; the url is used as given.
 */
package net.lorvania;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.net.callback.ResponseCallback;
import app.net.client.NetResponse;
import log.NetLog;

import org.json.JSONObject;

public class PostExecutor extends NetExecutor {
    public static final String POST_TAG = "PostExecutor";
    public static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";
    public static final String FORM_MEDIA_TYPE = "application/x-www-form-urlencoded";

    public RequestBody body = null;

    public PostExecutor(OkHttpClient client1) {
        super(client1);
    }

    /**
     * 异步访问
     * @param callback 网络请求的回调
     */
    @Override
    public void enqueue(final ResponseCallback callback) {
        Request.Builder requestBuilder = new Request.Builder();

        // An empty or null url is reported through callback.onFailure on the caller's thread
        // before anything is queued.
        if (TextUtils.isEmpty(url)){
            if (callback != null) {
                callback.onFailure(this, new IOException("Url is Empty"));
            }
            return;
        }

        try {
            requestBuilder.url(url);
        } catch (IllegalArgumentException e){
            if (callback != null) {
                callback.onFailure(this, new IOException("Url is not a valid HTTP or HTTPS URL"));
            }
            return;
        }

        // body stays null until a setter runs; because the url is checked first, an empty url is
        // the error reported even when the body is also missing.
        if (body == null){
            if (callback != null) {
                callback.onFailure(this, new IOException("RequestBody is null, content type is not support!!"));
            }
            return;
        }

        // 设置请求头
        for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            requestBuilder.header(headerEntry.getKey(), headerEntry.getValue());
        }
        // NetExecutor.cancel matches calls on this tag.
        requestBuilder.tag(getRequestTag());

        Request request = requestBuilder.post(body).build();

        // 使用实例方法持有的 client 实例来执行请求
        client.newCall(request).enqueue(new Callback() {
            // 收到响应
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (callback != null) {
                    Map<String, String> headers1 = new HashMap<>();
                    if (response == null) {
                        return;
                    }

                    // 复制响应头
                    Headers headers = response.headers();
                    if (headers != null) {
                        for (int i = 0; i < headers.size(); i++) {
                            // A repeated header name keeps only its last value in the map.
                            headers1.put(headers.name(i), headers.value(i));
                        }
                    }

                    String body;
                    try {
                        // string() buffers the full body and closes the response.
                        body = response.body().string();
                    } catch (IOException e) {
                        callback.onFailure(PostExecutor.this, e);
                        return;
                    }
                    NetResponse resp = new NetResponse(response.isSuccessful(),
                            response.code(),
                            response.message(),
                            headers1,
                            body,
                            response.sentRequestAtMillis(),
                            response.receivedResponseAtMillis());
                    callback.onResponse(PostExecutor.this, resp);
                } else if (response != null) {
                    // Without a callback the unread response is closed to free its connection.
                    response.close();
                }
            }

            // 请求失败
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(PostExecutor.this, e);
                }
            }
        });
    }

    /**
     * 同步访问
     * @return 返回网络请求的Response
     */
    @Override
    public NetResponse execute() {
        Request.Builder requestBuilder = new Request.Builder();

        // Blocking counterpart of enqueue; each failure before sending is logged and returns null
        // instead of calling back.
        if (TextUtils.isEmpty(url)){
            NetLog.w(POST_TAG, "execute: Url is Empty");
            return null;
        }

        try {
            requestBuilder.url(url);
        } catch (IllegalArgumentException e){
            NetLog.w(POST_TAG, "execute: Url is not a valid HTTP or HTTPS URL");
            return null;
        }

        if (body == null){
            NetLog.w(POST_TAG, "RequestBody is null, content type is not support!!");
            return null;
        }

        // 设置请求头
        for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            requestBuilder.header(headerEntry.getKey(), headerEntry.getValue());
        }

        requestBuilder.tag(getRequestTag());
        Request request = requestBuilder.post(body).build();

        try {
            // 使用实例方法持有的 client 实例来执行请求
            Response response = client.newCall(request).execute();
            if (response != null) {
                Map<String, String> headers1 = new HashMap<>();
                // 复制响应头，响应头为空时返回null
                Headers headers = response.headers();
                // A NetResponse is built only inside this check; if headers were null the method
                // falls through to return null.
                if (headers != null) {
                    for (int i = 0; i < headers.size(); i++) {
                        headers1.put(headers.name(i), headers.value(i));
                    }

                    return new NetResponse(response.isSuccessful(),
                            response.code(),
                            response.message(),
                            headers1,
                            response.body().string(),
                            response.sentRequestAtMillis(),
                            response.receivedResponseAtMillis());
                }
            }
        } catch (IOException e) {
            // Failures of the call and of reading the body both end here and produce null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置JSON的body，如果body为Null或者""，则发送{}
     *
     * @param jsonString json字符串
     */
    public void setJsonBody(String jsonString) {
        // TextUtils.isEmpty covers both null and "", so either case sends the two-character body
        // {}.
        if (TextUtils.isEmpty(jsonString)){
            jsonString = "{}";
        }
        // The media type names utf-8, so the string is sent as UTF-8 bytes.
        this.body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString);
    }

    /**
     * 设置JSON的body，如果body为Null则发送{}
     *
     * @param jsonObject json对象
     */
    public void setJsonObjectBody(JSONObject jsonObject) {
        String jsonString = "{}";
        if (jsonObject != null){
            jsonString = jsonObject.toString();
        }

        this.body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString);
    }

    /**
     * 设置表单请求体，Map为空时发送空表单
     * @param body 表单体
     */
    public void setFormBody(Map<String, String> body){
        FormBody.Builder formBuilder = new FormBody.Builder();

        // A null or empty map yields a form with no fields, sent as a zero-length body with the
        // form content type.
        if (body != null && !body.isEmpty()){
            Set<String> keys = body.keySet();
            for (String k : keys){
                // add encodes each name and value; fields follow the map's own key order.
                formBuilder.add(k, body.get(k));
            }
        }

        this.body = formBuilder.build();
    }

    /**
     * 设置byte[]
     *
     * @param mediaType 媒体类型
     * @param body      内容
     */
    public void setBytesBody(String mediaType, byte[] body){
        // MediaType.parse returns null for a string it cannot parse, and the body is then sent
        // without a Content-Type.
        this.body = RequestBody.create(MediaType.parse(mediaType), body);
    }
}
