/*
 * Fetches response headers by sending an HTTP HEAD request through the OkHttpClient from
 * DownloadComponentManager, adding each supplied entry as a header whose value goes through
 * DownloadUtils.formatHeaderValue. The call runs synchronously. The returned Connection reads
 * header values and the status code from that Response, and disconnect cancels the call unless it
 * is already canceled.
 */
package app.download.engine;

import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.util.List;

import download.util.DownloadUtils;
import download.util.DownloadFlags;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.network.download.Connection;
import app.network.download.ConnectionFactory;

import app.download2.DownloadComponentManager;

/**
 * OkHttp 代替 HttpUrlConnection 用来获取头部信息
 */
public class OkHttpHeadFetcher implements ConnectionFactory {
    @Override
    public Connection createConnection(String url, List<c> requestHeader) throws IOException {

        OkHttpClient httpClient = DownloadComponentManager.getOkHttpClient();
        if (httpClient == null) {
            // Without a client no request is made, and the IOException goes to the caller.
            throw new IOException("can't get httpClient");
        }
        Request.Builder request = new Request.Builder().url(url).head();
        if (requestHeader != null && requestHeader.size() > 0) {
            for (c header : requestHeader) {
                request.addHeader(header.OooO00o(), DownloadUtils.formatHeaderValue(header.OooO0O0()));
            }
        }
        final Call call = httpClient.newCall(request.build());
        final Response response = call.execute();
        if (response == null) {
            throw new IOException("can't get response");
        }
        // When this DownloadFlags flag is set, the response is closed at once; getHeader and
        // getResponseCode still read values the Response already holds.
        if (DownloadFlags.isEnabled(2097152)) {
            response.close();
        }
        return new Connection() {
            @Override
            public String getHeader(String key) {
                return response.header(key);
            }

            @Override
            public int getResponseCode() throws IOException {
                return response.code();
            }

            @Override
            public void disconnect() {
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
            }
        };
    }
}
