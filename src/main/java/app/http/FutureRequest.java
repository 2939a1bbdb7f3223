/*
 * Turns HttpRequest into a tagged request that never runs itself. Its execute always throws, so
 * the answer is handed in through deliverResponse. A thread blocks in awaitResponse on this
 * object's monitor until deliverResponse stores the response and notifies, or until its timeout
 * runs out. Both methods synchronize on the same instance.
 */
package app.http;

import app.push.NetConstants;

import org.json.JSONObject;

public class FutureRequest extends HttpRequest {
    public HttpResponse response;
    /**
     * Only stored and read back by the accessors; awaitResponse takes its own timeout argument
     * instead.
     */
    public long timeout;
    public String tag;

    public FutureRequest(String tag, String method, String url) {
        super(method, url);
        this.tag = tag;
    }

    public static FutureRequest getTagged(String tag, String url) {
        return new FutureRequest(tag, NetConstants.METHOD_GET, url);
    }

    public static FutureRequest deleteTagged(String tag, String url) {
        return new FutureRequest(tag, NetConstants.METHOD_DELETE, url);
    }

    public static FutureRequest headTagged(String tag, String url) {
        return new FutureRequest(tag, NetConstants.METHOD_HEAD, url);
    }

    public static FutureRequest optionsTagged(String tag, String url) {
        return new FutureRequest(tag, NetConstants.METHOD_OPTIONS, url);
    }

    public static FutureRequest patchTagged(String tag, String url) {
        return new FutureRequest(tag, NetConstants.METHOD_PATCH, url);
    }

    public static FutureRequest postTagged(String tag, String url) {
        return new FutureRequest(tag, NetConstants.METHOD_POST, url);
    }

    public static FutureRequest putTagged(String tag, String url) {
        return new FutureRequest(tag, NetConstants.METHOD_PUT, url);
    }

    @Override
    public JSONObject execute() {
        throw new UnsupportedOperationException("u kidding!");
    }

    /**
     * Waits up to timeout milliseconds and returns the response, or null if none came in time or
     * the thread was interrupted. Object.wait rejects a negative timeout, and zero waits until the
     * first wake-up of any kind. The remaining time is recomputed after each wake-up, so a
     * spurious one doesn't stretch the wait: with timeout 1000 and a wake-up at 300 ms with no
     * response, the next wait is 700 ms.
     */
    public synchronized HttpResponse awaitResponse(long timeout) {
        long ts = System.currentTimeMillis();
        long leftTimeout = timeout;
        while (response == null) {
            try {
                this.wait(leftTimeout);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it, then returns whatever
                // response is present.
                Thread.currentThread().interrupt();
                break;
            }
            leftTimeout = timeout - (System.currentTimeMillis() - ts);
            if (leftTimeout <= 0) {
                break;
            }
        }
        return response;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public long getTimeout() {
        return timeout;
    }

    public FutureRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public FutureRequest setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Stores the response and wakes one thread waiting on this request in awaitResponse.
     */
    public synchronized void deliverResponse(HttpResponse response) {
        this.response = response;
        this.notify();
    }

}
