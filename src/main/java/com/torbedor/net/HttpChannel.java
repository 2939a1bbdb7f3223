package com.torbedor.net;

import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * The app's HTTP client over HttpURLConnection. Each request runs on a worker thread and reports
 * to the listener: 10 with the response headers, then 5 with the body as text (6 as bytes for
 * getBytes), or 0 with a message when the request fails or the server answers with an error.
 * A cancelled channel reports nothing more.
 */
public class HttpChannel {
    public static final int EVENT_ERROR = 0;
    public static final int EVENT_STRING = 5;
    public static final int EVENT_BYTES = 6;
    public static final int EVENT_HEADERS = 10;
    public static final int TIMEOUT = 15000;

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpChannel");
            thread.setDaemon(true);
            return thread;
        }
    });

    public HttpEventListener listener;
    public volatile boolean canceled;

    public void setOnHttpEventListener(HttpEventListener listener) {
        this.listener = listener;
    }

    public void setHttpEventListener(HttpEventListener listener) {
        this.listener = listener;
    }

    /** GET; the body comes as text. */
    public void requestUrl(String url) {
        send(url, null, false);
    }

    /** GET; the body comes as text. */
    public void getUrlString(String url) {
        send(url, null, false);
    }

    /** GET; the body comes as text. */
    public void request(String url) {
        send(url, null, false);
    }

    /** GET; the body comes as text. */
    public void get(String url) {
        send(url, null, false);
    }

    /** GET; the body comes as bytes (event 6). */
    public void getBytes(String url) {
        send(url, null, true);
    }

    /** POST of a form-encoded body; the answer comes as text. */
    public void postData(String url, byte[] body) {
        send(url, body == null ? new byte[0] : body, false);
    }

    /** GET; the body comes as text. */
    public void requestGet(String url) {
        send(url, null, false);
    }

    /** POST of the body; the answer comes as text. */
    public void requestPost(String url, byte[] body) {
        postData(url, body);
    }

    public void post(String url, byte[] body) {
        requestPost(url, body);
    }

    public void cancel() {
        canceled = true;
    }

    private void send(final String url, final byte[] body, final boolean bytes) {
        canceled = false;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute(url, body, bytes);
            }
        });
    }

    private void execute(String url, byte[] body, boolean bytes) {
        HttpEvent event = new HttpEvent(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            event.responseCode = connection.getResponseCode();
            HashMap<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                }
            }
            notify(event, EVENT_HEADERS, headers);
            if (event.responseCode < 200 || event.responseCode >= 300) {
                notify(event, EVENT_ERROR, "HTTP " + event.responseCode);
                return;
            }
            byte[] data = read(connection.getInputStream());
            notify(event, bytes ? EVENT_BYTES : EVENT_STRING, bytes ? data : new String(data, charset(connection.getContentType())));
        } catch (IOException | RuntimeException e) {
            LOG.E("HttpChannel", url + ": " + e);
            notify(event, EVENT_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notify(HttpEvent event, int type, Object data) {
        if (!canceled && listener != null) {
            listener.onHttpEvent(event, type, data);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream src = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Charset charset(String contentType) {
        if (contentType != null && contentType.toLowerCase().contains("charset=")) {
            try {
                return Charset.forName(contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim());
            } catch (RuntimeException e) {
                LOG.E("HttpChannel", "charset " + contentType);
            }
        }
        return Charset.forName("UTF-8");
    }
}
