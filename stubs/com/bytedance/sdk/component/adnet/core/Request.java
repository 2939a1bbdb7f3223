// Stand-in for the ad SDK's network request base (adnet), which no registry serves: the members
// the app's own requests (app.file) call, run by the app's queue app.net.Downloader.
package com.bytedance.sdk.component.adnet.core;

import java.util.Collections;
import java.util.Map;

import app.net.DownloadResponse;
import app.net.Downloader;
import net.IdeaCallbacks;
import net.RetryPolicyConfig;

public abstract class Request<T> {
    /** Priority. */
    public enum b { LOW, NORMAL, HIGH }

    public final int method;
    public final String url;
    public final DownloadResponse.Listener<T> errorListener;
    public RetryPolicyConfig retryPolicy = new RetryPolicyConfig();
    public boolean shouldCache = true;
    public volatile boolean canceled;
    public Object tag;

    /** method: 0 GET, 1 POST. */
    public Request(int method, String url, DownloadResponse.Listener<T> listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
    }

    /** Turns the network answer into the result (on a worker thread). */
    public abstract DownloadResponse<T> a(IdeaCallbacks response);

    /** Delivers a successful result (on the main thread). */
    public abstract void a(DownloadResponse<T> response);

    /** Delivers a failure (on the main thread). */
    public void b(DownloadResponse<T> response) {
        if (errorListener != null && !canceled) {
            errorListener.onError(response);
        }
    }

    /** Sends the request on the queue. */
    public Request<T> build(Downloader queue) {
        return queue.add(this);
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public byte[] getPostBody() {
        return getBody();
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public b getPriority() {
        return b.NORMAL;
    }

    public Request<T> setRetryPolicy(RetryPolicyConfig retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicyConfig getRetryPolicy() {
        return retryPolicy;
    }

    public Request<T> setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
        return this;
    }

    public Request<T> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }
}
