/*
 * Builds and sends HTTP GET requests through the client held by NetExecutor, either asynchronously
 * through enqueue or blocking through execute. Both paths rebuild the URL from the url field.
 * Scheme, host, port and encoded path are copied from an Android Uri, its query parameters are
 * merged into queryParams, and every entry of that map becomes an encoded query parameter.
 * Inherited headers, the selected CacheControl and the requestTag are then attached, so
 * NetExecutor.cancel can find the call. Responses are flattened into a NetResponse holding status,
 * a single-valued header map, the body text and timing.
 */
package net.lorvania;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.net.callback.ResponseCallback;
import app.net.client.NetResponse;
import log.NetLog;

public class GetExecutor extends NetExecutor {
    public static final String GET_TAG = "GetExecutor";
    /**
     * Sends no-cache, so any cached response must be revalidated with the server; this is the
     * default held in spec.
     */
    public static final CacheControl SPEC_TLS = new CacheControl.Builder().noCache().build();
    /**
     * Has no directives, so the client's normal cache rules apply.
     */
    public static final CacheControl SPEC_CLEARTEXT = new CacheControl.Builder().build();
    /**
     * Read each time enqueue or execute builds a request; setCleartext switches it between the two
     * constants.
     */
    public CacheControl spec = SPEC_TLS;

    // 存储查询参数
    public Map<String, String> queryParams = new HashMap<>();

    public GetExecutor(OkHttpClient client1) {
        super(client1);
    }

    /**
     * 异步访问
     * @param callback 网络请求的回调
     */
    @Override
    public void enqueue(final ResponseCallback callback) {
        // Failures before the call is queued, such as a URL that cannot be rebuilt, are reported
        // through callback.onFailure on the caller's thread; later outcomes arrive on OkHttp's
        // dispatcher threads.
        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl.Builder httpUrl2Builder = new HttpUrl.Builder();

        try {
            Uri uri = Uri.parse(url);
            httpUrl2Builder.scheme(uri.getScheme())
                    .host(uri.getHost())
                    .port(uri.getPort() != -1 ? uri.getPort() : HttpUrl.defaultPort(uri.getScheme()));

            String encodePath = uri.getEncodedPath();
            if (!TextUtils.isEmpty(encodePath)){
                // addEncodedPathSegments splits on '/', so the leading slash is removed first to
                // avoid an empty first segment; for /a/b the segments a and b are added without
                // re-encoding.
                httpUrl2Builder.addEncodedPathSegments(encodePath.startsWith("/") ? encodePath.substring(1) : encodePath);
            }

            // 提取查询参数
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            if (queryParameterNames != null && queryParameterNames.size() > 0) {
                for (String name : queryParameterNames){
                    // getQueryParameter returns only the first value, decoded, so ?k=1&k=2 keeps
                    // k=1, and a%20b becomes "a b", which addQueryParameter encodes again. Values
                    // land in the queryParams field and stay there after this call, replacing any
                    // entry of the same name added through addQueryParam.
                    queryParams.put(name, uri.getQueryParameter(name));
                }
            }

            // 添加所有查询参数到URL构建器
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                // Entries from addQueryParam are sent alongside those from the URL; HashMap
                // iteration means the original parameter order is not kept.
                httpUrl2Builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        } catch (Throwable e) {
            // Catching Throwable turns builder exceptions, not only IOException, into a failure
            // callback instead of letting them reach the caller.
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(this, new IOException("Url is not a valid HTTP or HTTPS URL"));
            }
            return;
        }

        // 设置请求头
        for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            requestBuilder.header(headerEntry.getKey(), headerEntry.getValue());
        }
        // The requestTag set here is what NetExecutor.cancel compares against to find this call.
        requestBuilder.cacheControl(spec).tag(getRequestTag());

        Request request = requestBuilder
                .url(httpUrl2Builder.build())
                .get()
                .build();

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
                            // Flattening into a map keeps only the last value of a repeated name,
                            // such as two Set-Cookie lines.
                            headers1.put(headers.name(i), headers.value(i));
                        }
                    }

                    String body;
                    try {
                        // string() reads the whole body into memory and closes the response, so
                        // this path needs no explicit close.
                        body = response.body().string();
                    } catch (IOException e) {
                        callback.onFailure(GetExecutor.this, e);
                        return;
                    }
                    NetResponse resp = new NetResponse(response.isSuccessful(),
                            response.code(),
                            response.message(),
                            headers1,
                            body,
                            response.sentRequestAtMillis(),
                            response.receivedResponseAtMillis());
                    callback.onResponse(GetExecutor.this, resp);
                } else if (response != null) {
                    // With no callback the body is never read, so the response is closed to
                    // release its connection.
                    response.close();
                }
            }

            // 请求失败
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(GetExecutor.this, e);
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
        // Same URL and request building as enqueue, but it blocks the calling thread and returns
        // null when the URL cannot be built or the call throws an IOException.
        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl.Builder httpUrl2Builder = new HttpUrl.Builder();

        try {
            Uri uri = Uri.parse(url);
            httpUrl2Builder.scheme(uri.getScheme())
                    .host(uri.getHost())
                    .port(uri.getPort() != -1 ? uri.getPort() : HttpUrl.defaultPort(uri.getScheme()));

            String encodePath = uri.getEncodedPath();
            if (!TextUtils.isEmpty(encodePath)){
                httpUrl2Builder.addEncodedPathSegments(encodePath.startsWith("/") ? encodePath.substring(1) : encodePath);
            }

            // 提取查询参数
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            if (queryParameterNames != null && queryParameterNames.size() > 0) {
                for (String name : queryParameterNames){
                    queryParams.put(name, uri.getQueryParameter(name));
                }
            }

            // 添加所有查询参数到URL构建器
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                httpUrl2Builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        // 设置请求头
        for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            requestBuilder.header(headerEntry.getKey(), headerEntry.getValue());
        }
        requestBuilder.cacheControl(spec).tag(getRequestTag());

        Request request = requestBuilder
                .url(httpUrl2Builder.build())
                .get()
                .build();

        try {
            // 使用实例方法持有的 client 实例来执行请求
            Response response = client.newCall(request).execute();
            if (response != null) {
                Map<String, String> headers1 = new HashMap<>();
                // 复制响应头
                Headers headers = response.headers();
                if (headers != null) {
                    for (int i = 0; i < headers.size(); i++) {
                        headers1.put(headers.name(i), headers.value(i));
                    }
                }

                // Unlike enqueue, an IOException while reading the body is caught below and yields
                // null rather than a failure report.
                return new NetResponse(response.isSuccessful(),
                        response.code(),
                        response.message(),
                        headers1,
                        response.body().string(),
                        response.sentRequestAtMillis(),
                        response.receivedResponseAtMillis());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 添加查询参数
     *
     * @param name 参数名称
     * @param val  参数值
     */
    public void addQueryParam(String name, String val) {
        // A null name is only logged; a null val is stored and later passed to addQueryParameter.
        // An existing name has its value replaced.
        if (name == null) {
            NetLog.w(GET_TAG, "name cannot be null !!!");
            return;
        }
        queryParams.put(name, val);
    }

    /**
     * 移除参数
     *
     * @param name 键
     */
    public void removeQueryParam(String name) {
        if (name == null) {
            return;
        }
        queryParams.remove(name);
    }

    /**
     * 切换请求使用的配置
     *
     * @param enable true 使用 SPEC_CLEARTEXT，否则使用 SPEC_TLS
     */
    public void setCleartext(boolean enable) {
        // true picks the directive-free SPEC_CLEARTEXT and false the no-cache SPEC_TLS; the choice
        // applies to requests built after this call.
        if (enable){
            this.spec = SPEC_CLEARTEXT;
        } else {
            this.spec = SPEC_TLS;
        }
    }
}
