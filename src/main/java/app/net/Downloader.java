/*
 * Runs queued requests on a pool of four worker threads and hands each outcome to the main thread.
 * In process, perform connects with retries, toCallbacks reads the whole body and headers into an
 * IdeaCallbacks, and a 2xx status goes to request.a to build the response, while other statuses
 * and exceptions become error responses. The cancel flag is checked before the work starts, before
 * each retry and again just before delivery.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.component.adnet.core.Request;
import com.bytedance.sdk.component.adnet.err.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.IdeaCallbacks;
import net.RetryPolicyConfig;

/**
 * The request queue: runs each request on a worker thread over HttpURLConnection, tries again after
 * a failed connection as the request's retry policy says, parses the answer on the worker and
 * delivers the result or the error on the main thread. A cancelled request delivers nothing.
 */
public class Downloader {
    /**
     * At most four requests run at once; any others wait in the pool's queue.
     */
    public final ExecutorService workers = Executors.newFixedThreadPool(4);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(final Request<T> request) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                process(request);
            }
        });
        return request;
    }

    public <T> Request<T> enqueue(Request<T> request) {
        return add(request);
    }

    private <T> void process(final Request<T> request) {
        // A request cancelled while it waits in the queue never opens a connection.
        if (request.isCanceled()) {
            return;
        }
        DownloadResponse<T> response;
        try {
            IdeaCallbacks answer = toCallbacks(perform(request));
            // Only statuses 200 to 299 go to request.a; a 304 or a 404 reaches the caller as an
            // error built from the full answer.
            response = answer.statusCode >= 200 && answer.statusCode < 300
                    ? request.a(answer) : DownloadResponse.<T>error(new e(answer));
        } catch (IOException ioe) {
            // Connection and read failures get code 601 and unexpected runtime failures get 602,
            // so the error callback can tell the two cases apart.
            response = DownloadResponse.error(new e(ioe, 601));
        } catch (RuntimeException re) {
            ErrorLogger.logError(re, "request failed: " + request.getUrl());
            response = DownloadResponse.error(new e(re, 602));
        }
        final DownloadResponse<T> result = response;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again here because the request may be cancelled after the work finished
                // but before the main thread runs this.
                if (request.isCanceled()) {
                    return;
                }
                if (result.isSuccess()) {
                    request.a(result);
                } else {
                    request.b(result);
                }
            }
        });
    }

    /** Connects, trying again while the retry policy allows. */
    public HttpResponse perform(Request<?> request) throws IOException {
        RetryPolicyConfig policy = request.getRetryPolicy();
        // tries counts failed attempts: with maxRetries 2, attempts 0, 1 and 2 run and the third
        // failure is thrown; getTimeout receives the attempt number, so the timeout can change
        // from one attempt to the next.
        for (int tries = 0; ; tries++) {
            try {
                return connect(request, policy.getTimeout(tries));
            } catch (IOException ioe) {
                if (tries >= policy.maxRetries || request.isCanceled()) {
                    throw ioe;
                }
                ErrorLogger.logWarning("retry %d for %s: %s", tries + 1, request.getUrl(), ioe);
            }
        }
    }

    private HttpResponse connect(Request<?> request, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // A method value of 1 or any body makes a POST; with method 1 and no body, an empty body
        // is still sent.
        if (request.getMethod() == 1 || body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            try {
                OutputStream out = connection.getOutputStream();
                out.write(body == null ? new byte[0] : body);
                out.close();
            } catch (IOException ioe) {
                connection.disconnect();
                throw ioe;
            }
        }
        int status = connection.getResponseCode();
        List<HttpHeader> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection reports its status line under a null key, which is skipped here;
            // for a repeated header only its first value is kept.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                headers.add(new HttpHeader(header.getKey(), header.getValue().get(0)));
            }
        }
        // From 400 up the body comes from the error stream, which can be null; toCallbacks treats
        // null as an empty body.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new HttpResponse(status, headers, connection.getContentLength(), stream);
    }

    private static IdeaCallbacks toCallbacks(HttpResponse response) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = response.getStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            try {
                // Reads until read returns zero or less, and the finally closes the stream even if
                // a read fails.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        Map<String, String> headers = new HashMap<>();
        for (HttpHeader header : response.getHeaders()) {
            headers.put(header.name, header.value);
        }
        return new IdeaCallbacks(response.getStatusCode(), data.toByteArray(), headers);
    }
}
