/*
 * Base for requests that send an optional string body, encoded as UTF-8 and labelled as JSON,
 * while subclasses turn the raw response into a result through the abstract a(IdeaCallbacks). The
 * listener is read and cleared under the same lock, so once cancel() has nulled it a later
 * delivery through a(DownloadResponse) is dropped instead of reaching the caller.
 */
package app.file;

import android.support.annotation.GuardedBy;
import android.support.annotation.Nullable;

import com.bytedance.sdk.component.adnet.core.Request;

import java.io.UnsupportedEncodingException;

import app.net.DownloadResponse;
import app.net.DownloadResponse.Listener;
import app.net.ErrorLogger;
import net.IdeaCallbacks;

/**
 * 带body参数的请求。 可用于需要抛JsonObject到服务器的场景
 */
public abstract class BaseBodyRequest<T> extends Request<T> {

    /**
     * Formats to "application/json; charset=utf-8", and getBodyContentType returns it for every
     * request, including one with a null body.
     */
    public static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    public final Object lock = new Object();
    @GuardedBy("mLock")
    @Nullable
    public Listener<T> listener;

    @Nullable
    public final String body;

    /**
     * 创建一个json body的请求实例
     *
     * @param method Method to use
     * @param url   URL to fetch the JSON at
     * @param body  A {@link String} to post with the request. Null is allowed and
     *              indicates no parameters will be posted along with request.
     */
    public BaseBodyRequest(int method, String url, @Nullable String body,
                           @Nullable Listener<T> listener) {
        super(method, url, listener);
        this.listener = listener;
        this.body = body;
    }

    @Override
    public void a(DownloadResponse<T> response) {
        Listener<T> listener;
        // The listener is copied under the lock and called outside it: a cancel that wins the lock
        // first suppresses the callback, and one that comes later lets this single callback still
        // run.
        synchronized (lock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body gives a null array, which the constructor docs describe as posting
            // nothing; an encoding failure is logged and also yields null.
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            ErrorLogger.logError("Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, "utf-8");
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Deprecated
    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public abstract DownloadResponse<T> a(IdeaCallbacks response);
}
