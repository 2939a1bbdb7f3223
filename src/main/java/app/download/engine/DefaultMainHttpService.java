package app.download.engine;

import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.download2.DownloadComponentManager;
import app.network.download.StreamConnection;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Opens a download's GET with the downloader's OkHttp client; the body is read as a stream.
 */
public class DefaultMainHttpService implements app.network.download.DownloadConnector {
    @Override
    public StreamConnection downloadWithConnection(int method, String url, List<c> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (c header : headers) {
                if (header != null && header.OooO00o() != null && header.OooO0O0() != null) {
                    builder.addHeader(header.OooO00o(), header.OooO0O0());
                }
            }
        }
        final Call call = DownloadComponentManager.getOkHttpClient().newCall(builder.get().build());
        final Response response = call.execute();
        final ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new IOException("no body");
        }
        return new StreamConnection() {
            @Override
            public InputStream getInputStream() {
                return body.byteStream();
            }

            @Override
            public void close() {
                response.close();
            }

            @Override
            public String getHeader(String name) {
                return response.header(name);
            }

            @Override
            public int getResponseCode() {
                return response.code();
            }

            @Override
            public void disconnect() {
                call.cancel();
                response.close();
            }
        };
    }
}
