package com.torbedor.net;

import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import http.DanmuCacheChecker;
import http.HttpEvent;
import http.HttpEventListener;
import http.diskcache.CacheConfig;
import http.diskcache.CacheManager;
import http.diskcache.CacheRequest;
import http.diskcache.DiskCache;
import http.diskcache.ResultCallback;

import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

/**
 * The app's HTTP client over HttpURLConnection. Each request runs on a worker thread and reports
 * to the listener: 10 with the response headers, then 5 with the body as text (6 as bytes for
 * getBytes; 7 with the saved file for downloadFile, with the text for post with a cookie), or 0
 * with a message when the request fails or the server answers with an error.
 * A cancelled channel reports nothing more. requestUrl with a CacheMode (NetProxy's) goes through the
 * disk cache (CacheManager), the cache checker looking at a cached answer first.
 */
public class HttpChannel extends NetProxy {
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

    public static final int MAX_REDIRECTS = 5;
    public HttpEventListener listener;
    public volatile boolean canceled;
    /** The last response's headers, names in lower case. */
    public volatile Map<String, String> responseHeaders = new HashMap<>();

    /** A header of the last response, by name in any case; null when it had none. */
    public String getResponseHeader(String name) {
        return responseHeaders.get(name.toLowerCase());
    }

    /**
     * Redirects are reported before they are followed: each answer's headers (event 10, with
     * "location") reach the listener, which may cancel the request there.
     */
    public boolean interceptsRedirect() {
        return true;
    }
    public DanmuCacheChecker cacheChecker;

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

    public void setCacheChecker(DanmuCacheChecker cacheChecker) {
        this.cacheChecker = cacheChecker;
    }

    /**
     * GET through the disk cache, by the mode's request type: NET_ONLY asks the network alone;
     * CACHE_ELSE_NET answers from the cache (any age) when it holds the address and the checker
     * takes it, else from the network; CACHE_THEN_NET answers from the cache, then fetches anew;
     * CACHE_ONLE answers from the cache alone. With a checker, a cached answer goes to the checker
     * instead of the listener. Network answers are saved and come as text (5).
     */
    public void requestUrl(final String url, final int cacheMode, int version) {
        canceled = false;
        if (cacheMode == CacheMode.NET_ONLY.getRequstType()) {
            requestUrl(url);
            return;
        }
        String cacheDir = CacheConfig.getInstance().getCacheDir();
        final String key = cacheKey(url);
        if (cacheMode == CacheMode.CACHE_ONLE.getRequstType() && !new CacheRequest(key, cacheDir, HttpCacheResponseType.Strings).fileExists()) {
            return;
        }
        CacheManager.getInstance().addRequest(key, cacheDir, false, true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {
            @Override
            public void onUIHttpEvent(String filePath, String key, HttpCacheResponseType type, Object data, From from) {
                if (from == From.Net || type == HttpCacheResponseType.Error) {
                    answer(url, type, data);
                    return;
                }
                boolean usable = cacheChecker != null ? cacheChecker.isCacheAvailable((String) data) : answer(url, type, data);
                if (cacheMode == CacheMode.CACHE_THEN_NET.getRequstType() || !usable && cacheMode != CacheMode.CACHE_ONLE.getRequstType()) {
                    CacheRequest fetch = new CacheRequest(key, CacheConfig.getInstance().getCacheDir(), HttpCacheResponseType.Strings);
                    fetch.setDiskCache(new DiskCache());
                    fetch.setCallback(new ResultCallback() {
                        @Override
                        public void onResult(CacheRequest request, HttpCacheResponseType type, Object object, From from) {
                            answer(url, type, object);
                        }
                    });
                    fetch.startNetwork();
                }
            }
        });
    }

    /**
     * The disk cache's key (and fetched address) of a cached request: the address less its
     * timestamp parameter, which changes on every call and would leave the cache never hit.
     */
    public static String cacheKey(String url) {
        return url.replaceAll("[?&]timestamp=[^&]*", "").replaceFirst("^([^?]*)&", "$1?");
    }

    private boolean answer(String url, HttpCacheResponseType type, Object data) {
        boolean ok = type != HttpCacheResponseType.Error && data != null;
        notify(new HttpEvent(url), ok ? EVENT_STRING : EVENT_ERROR, ok ? data : "no answer for " + url);
        return ok;
    }

    /** Readies the channel for a new request. */
    public void prepare() {
        canceled = false;
    }

    /** GET; the body comes as bytes (event 6); its headers stay in getResponseHeaders. */
    public void loadUrl(String url) {
        send(url, null, true);
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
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

    /** The answer of postWithCallback: the body of a successful answer, or the failure. */
    public interface ResponseCallback {
        void onResponse(okhttp3.ResponseBody body);

        void onFail();
    }

    /** POSTs the body through okhttp; the callback hears on okhttp's thread (nothing once cancelled). */
    public void postWithCallback(String url, byte[] body, final ResponseCallback callback) {
        canceled = false;
        okhttp3.Request request = new okhttp3.Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), body)).build();
        new okhttp3.OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                LOG.E("HttpChannel", url + ": " + e);
                if (!canceled) {
                    callback.onFail();
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                try (okhttp3.Response answer = response) {
                    if (canceled) {
                        return;
                    }
                    if (answer.isSuccessful()) {
                        callback.onResponse(answer.body());
                    } else {
                        callback.onFail();
                    }
                }
            }
        });
    }

    /** GET; the body comes as text. */
    public void requestGet(String url) {
        send(url, null, false);
    }

    /** POST of the body; the answer comes as text. */
    /** POSTs the parameters form-encoded. */
    public void postUrlParams(String url, java.util.Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(java.net.URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        postData(url, form.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void requestPost(String url, byte[] body) {
        postData(url, body);
    }

    public void post(String url, byte[] body) {
        requestPost(url, body);
    }

    public void cancel() {
        canceled = true;
    }

    /** Headers sent with each request of this channel, in the order added. */
    public final Map<String, String> requestHeaders = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    /** GET; the body comes as text. */
    public void sendGetRequest(String url) {
        send(url, null, false);
    }

    /** POST of the body with the cookie (none when empty); the answer's text comes with 7 (done). */
    public void post(final String url, final byte[] body, String cookie) {
        canceled = false;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute(url, body == null ? new byte[0] : body, false, 0, true, cookie);
            }
        });
    }

    private void send(final String url, final byte[] body, final boolean bytes) {
        canceled = false;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute(url, body, bytes, 0);
            }
        });
    }

    private void execute(String url, byte[] body, boolean bytes, int redirects) {
        execute(url, body, bytes, redirects, false);
    }

    private void execute(String url, byte[] body, boolean bytes, int redirects, boolean answerAsDone) {
        execute(url, body, bytes, redirects, answerAsDone, null);
    }

    private void execute(String url, byte[] body, boolean bytes, int redirects, boolean answerAsDone, String cookie) {
        HttpEvent event = new HttpEvent(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (!requestHeaders.containsKey("Content-Type")) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            event.responseCode = connection.getResponseCode();
            HashMap<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                }
            }
            responseHeaders = headers;
            notify(event, EVENT_HEADERS, headers);
            if (event.responseCode / 100 == 3 && headers.containsKey("location") && redirects < MAX_REDIRECTS) {
                if (!canceled) {
                    boolean keepBody = event.responseCode == 307 || event.responseCode == 308;
                    execute(new java.net.URL(new java.net.URL(url), headers.get("location")).toString(), keepBody ? body : null, bytes, redirects + 1, answerAsDone, cookie);
                }
                return;
            }
            if (event.responseCode < 200 || event.responseCode >= 300) {
                notify(event, EVENT_ERROR, "HTTP " + event.responseCode);
                return;
            }
            byte[] data = read(connection.getInputStream());
            notify(event, bytes ? EVENT_BYTES : answerAsDone ? EVENT_FILE_DONE : EVENT_STRING, bytes ? data : new String(data, charset(connection.getContentType())));
        } catch (IOException | RuntimeException e) {
            LOG.E("HttpChannel", url + ": " + e);
            notify(event, EVENT_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static final int EVENT_FILE_DONE = 7;
    /** The last download's length, from its Content-Length header (-1 when not given). */
    public volatile int contentLength = -1;

    public int getContentLength() {
        return contentLength;
    }

    /**
     * Downloads the address into the file: 10 with the headers (the length known by then), then 7
     * once the file is whole, or 0 when it fails.
     */
    public void downloadFile(final String url, final String filePath) {
        canceled = false;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpEvent event = new HttpEvent(url);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new java.net.URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    event.responseCode = connection.getResponseCode();
                    if (event.responseCode < 200 || event.responseCode >= 300) {
                        HttpChannel.this.notify(event, EVENT_ERROR, "HTTP " + event.responseCode);
                        return;
                    }
                    contentLength = connection.getContentLength();
                    HashMap<String, String> headers = new HashMap<>();
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                            headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                        }
                    }
                    responseHeaders = headers;
                    HttpChannel.this.notify(event, EVENT_HEADERS, headers);
                    java.io.File file = new java.io.File(filePath);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new java.io.FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (canceled) {
                                return;
                            }
                            out.write(buffer, 0, n);
                        }
                    }
                    HttpChannel.this.notify(event, EVENT_FILE_DONE, filePath);
                } catch (IOException | RuntimeException e) {
                    LOG.E("HttpChannel", url + ": " + e);
                    HttpChannel.this.notify(event, EVENT_ERROR, String.valueOf(e.getMessage()));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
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
