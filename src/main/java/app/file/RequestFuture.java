/*
 * Blocking adapter that acts as a request's listener and lets a thread wait for the result as a
 * Future. onResponse and onError both store the response and wake waiters, so get() returns error
 * responses as well as successes. cancel and isCancelled act through the request field, which
 * nothing here assigns; the caller has to set it.
 */
package app.file;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.bytedance.sdk.component.adnet.core.Request;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.net.DownloadResponse;
import app.net.DownloadResponse.Listener;

public class RequestFuture<T> implements Listener<T>, Future {

    public Request<?> request;
    public boolean resultReady = false;
    public DownloadResponse<T> response;


    public static <E> RequestFuture<E> create() {
        return new RequestFuture<E>();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Without a request there is nothing to cancel, so false is returned.
        if (request == null) {
            return false;
        }

        if (!isDone()) {
            request.cancel();
            // Wakes the waiters. They then see isDone through isCancelled, and because no result
            // is ready they end in TimeoutException.
            notifyAll();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return getResponse();
    }

    @Override
    public Object get(long timeout, @NonNull TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return getResponseWithTimeout(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        if (request == null) {
            return false;
        }
        return request.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        return resultReady || isCancelled();
    }


    @Override
    public synchronized void onResponse(DownloadResponse<T> response) {
        resultReady = true;
        this.response = response;
        notifyAll();
    }


    @Override
    synchronized public void onError(DownloadResponse<T> response) {
        resultReady = true;
        this.response = response;
        notifyAll();
    }

    public DownloadResponse<T> getResponse() throws InterruptedException {
        try {
            return getResponseWithTimeout(null);
        } catch (TimeoutException e) {
            // With no timeout, a wait ends only when a result arrives or the request is cancelled,
            // so a cancelled wait surfaces here as an AssertionError.
            throw new AssertionError(e);
        }
    }

    public DownloadResponse<T> getResponseWithTimeout(long timeout, @NonNull TimeUnit unit)
            throws InterruptedException, TimeoutException {
        // For example, 2 SECONDS converts to 2000 ms. Anything under a millisecond truncates to 0,
        // which skips waiting and throws TimeoutException unless the result is already in.
        long timeoutMs = TimeUnit.MILLISECONDS.convert(timeout, unit);
        return getResponseWithTimeout(timeoutMs);
    }

    private synchronized DownloadResponse<T> getResponseWithTimeout(Long timeoutMs)
            throws InterruptedException, TimeoutException {
        if (resultReady) {
            return response;
        }

        if (timeoutMs == null) {
            while (!isDone()) {
                wait(0);
            }
        } else if (timeoutMs > 0) {
            long now = SystemClock.uptimeMillis();
            long deadline = now + timeoutMs;
            while (!isDone() && now < deadline) {
                // Waits for the time still left and rereads the clock after each wake, since wait
                // can return early or spuriously.
                wait(deadline - now);
                now = SystemClock.uptimeMillis();
            }
        }

        // Cancellation and an expired deadline both land here without a result and report a
        // timeout.
        if (!resultReady) {
            throw new TimeoutException();
        }

        return response;
    }
}
