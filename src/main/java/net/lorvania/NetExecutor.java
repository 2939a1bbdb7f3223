/*
 * Holds the request state that subclasses read when they build and send a call through enqueue or
 * execute: client, URL, headers, request tag and caller data. Each executor gets a random UUID as
 * requestTag at construction. Subclasses attach that tag to their Request, and cancel walks the
 * client's dispatcher to cancel running and queued calls carrying it.
 */
package net.lorvania;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.net.callback.ResponseCallback;
import app.net.client.NetResponse;

public abstract class NetExecutor {
    public static final String NET_TAG = "NetExecutor";

    public OkHttpClient client;
    // 设置个性请求Tag
    public String requestTag = null;

    public final Map<String, String> headers = new HashMap<>();
    public String url = null;
    public Object tag;
    public Map<String, Object> extras;

    public NetExecutor(OkHttpClient client1) {
        this.client = client1;
        // A fresh UUID per executor means cancel reaches only this executor's calls, unless
        // setRequestTag gives several executors the same value.
        setRequestTag(UUID.randomUUID().toString());
    }

    /**
     * 设置标签
     * @param tag 标签
     */
    public void setTag(Object tag) {
        // Kept for callers only; cancel matches requestTag, not this value.
        this.tag = tag;
    }

    /**
     * 设置扩展信息
     * @param extras 扩展信息
     */
    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * 添加header信息
     * @param key key值
     * @param value value信息
     */
    public void addHeader(String key, String value){
        // put replaces any existing value for the key, and subclasses send one value per key.
        headers.put(key, value);
    }

    /**
     * 移除对应Key的Header信息
     * @param key key值
     */
    public void removeHeader(String key){
        headers.remove(key);
    }

    /**
     * 添加Header信息
     * @param headers 报头
     */
    public void addHeaders(Map<String, String> headers){
        if (headers != null) {
            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                this.headers.put(headerEntry.getKey(), headerEntry.getValue());
            }
        }
    }

    /**
     * 设置URL
     * @param url URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 设置请求标签，从外部传入，便于用户在任意场景下根据requestTag中断请求
     * @param requestTag 标签
     */
    public void setRequestTag(String requestTag) {
        // Calls already sent keep the previous tag and are no longer matched by cancel; a null tag
        // makes cancel return immediately.
        this.requestTag = requestTag;
    }

    /**
     * 确保当外部设置requestTag的情况下，可以在cancel()方法内取消请求
     * 取消请求
     */
    public void cancel() {
        if (requestTag == null || client == null) {
            return;
        }

        Dispatcher httpDispatcher = client.dispatcher();
        // Holds the dispatcher's lock while scanning its running and queued calls; a call matches
        // when equals holds against its Request tag.
        synchronized (httpDispatcher) {
            // 取消调度器中请求标签与requestTag一致的call
            for (Call calls : httpDispatcher.runningCalls()) {
                if (requestTag.equals(calls.request().tag())) {
                    calls.cancel();
                }
            }
            for (Call queuedCalls : httpDispatcher.queuedCalls()) {
                if (requestTag.equals(queuedCalls.request().tag())) {
                    queuedCalls.cancel();
                }
            }
        }
    }

    /**
     * 获取扩展信息
     * @return 扩展信息
     */
    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * 获取tag
     * @return tag
     */
    public Object getTag() {
        return tag;
    }

    /**
     * 获取请求Tag
     * @return 请求Tag
     */
    public String getRequestTag() {
        return requestTag;
    }

    /**
     * 异步网络请求，对外提供的方法
     * @param callback 网络请求的回调
     */
    public abstract void enqueue(ResponseCallback callback);

    /**
     * 同步网络请求，对外提供的方法
     * @return 网络请求的返回值
     */
    public abstract NetResponse execute();
}
