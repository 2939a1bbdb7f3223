package app.download.engine;

import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.download2.DownloadComponentManager;
import app.network.download.StreamConnection;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Opens a download's GET with the downloader's OkHttp client, at the host IP the caller names if
 * any; the body is read as a stream.
 */
public class DefaultMainHttpService implements app.network.download.DownloadConnector {
    /** The header by which a caller names the IP to connect to. */
    public static final String HOST_IP = "ss_d_request_host_ip_114";

    @Override
    public StreamConnection downloadWithConnection(int method, String url, List<c> headers) throws IOException {
        Request.Builder builder = new Request.Builder();
        HttpUrl target = HttpUrl.get(url);
        if (headers != null) {
            for (c header : headers) {
                if (header == null || header.OooO00o() == null || header.OooO0O0() == null) {
                    continue;
                }
                if (HOST_IP.equals(header.OooO00o())) {
                    // Connects to the resolved IP; the server still sees the url's host.
                    builder.header("Host", target.host() + ":" + target.port());
                    target = target.newBuilder().host(header.OooO0O0()).build();
                } else {
                    builder.addHeader(header.OooO00o(), header.OooO0O0());
                }
            }
        }
        builder.url(target);
        final Call call = DownloadComponentManager.getOkHttpClient().newCall(builder.get().build());
        final Response response = call.execute();
        final ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new IOException("no body");
        }
        // A pause closes the connection from another thread while its reader may be in a read.
        // OkHttp's body must not be read and closed at once (the close's discard and clear worked
        // on the buffers of the read, so a paused read wrote other bytes at its offset): the call
        // is cancelled, which ends a waiting read, and the reads and the closes take turns.
        final Object turn = new Object();
        final InputStream stream = new java.io.FilterInputStream(body.byteStream()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                synchronized (turn) {
                    return super.read(buffer, offset, length);
                }
            }

            @Override
            public void close() throws IOException {
                synchronized (turn) {
                    super.close();
                }
            }
        };
        return new StreamConnection() {
            @Override
            public InputStream getInputStream() {
                return stream;
            }

            @Override
            public void close() {
                call.cancel();
                synchronized (turn) {
                    response.close();
                }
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
                close();
            }
        };
    }
}
