/*
 * Runs one HEAD request for a URL with a given header list, and keeps the six headers in
 * headerKeys, the status code and the fetch time so later callers can read them without a new
 * request. fetch sets loading and calls DownloadComponentManager.headRequest. In its finally
 * block, under lock, it copies the results and clears loading before notifyAll, which releases
 * threads waiting in waitForFetch. isFresh and isValid then decide whether PreconnectCache reuses
 * the entry.
 */
package download.preconnect;

import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download2.DownloadComponentManager;

import app.network.download.Connection;

public class PreconnectHeadInfo implements Connection {
    /**
     * These are the only headers kept after fetch; once headers is set, getHeader answers any
     * other name with null.
     */
    public static final ArrayList<String> headerKeys = new ArrayList(6);
    public Map<String, String> headers = null;
    public int statusCode;
    public long fetchTime;
    public boolean loading;
    public final String url;
    public List<c> connections;
    public final Object lock = new Object();
    public boolean valid;
    public Connection response;
    public final long createdTime;

    static {
        headerKeys.add("Content-Length");
        headerKeys.add("Content-Range");
        headerKeys.add("Transfer-Encoding");
        headerKeys.add("Accept-Ranges");
        headerKeys.add("Etag");
        headerKeys.add("Content-Disposition");
    }

    public PreconnectHeadInfo(String url, List<c> connections, long createdTime) {
        this.url = url;
        this.connections = connections;
        this.createdTime = createdTime;
    }

    private void copyHeaders(Connection from, Map<String, String> to) {
        if (from != null && to != null) {
            for (String key : headerKeys) {
                // Each key is put even when the response lacks that header, so the map holds all
                // six keys, some possibly with null values.
                to.put(key, from.getHeader(key));
            }
        }
    }

    public void fetch() throws Exception {
        // Once headers exist the request is not repeated, but a failed request leaves headers
        // null, so a later call tries again.
        if (headers != null) {
            return;
        }
        try {
            loading = true;
            response = DownloadComponentManager.headRequest(url, connections);
        } finally {
            // This runs even when headRequest throws: loading is cleared and waiters are woken
            // under lock, so they see either full results or none.
            synchronized (lock) {
                try {
                    if (response != null) {
                        headers = new HashMap<>();
                        copyHeaders(response, headers);
                        statusCode = response.getResponseCode();
                        fetchTime = System.currentTimeMillis();
                        valid = isSuccessCode(statusCode);
                    }
                } finally {
                    loading = false;
                    lock.notifyAll();
                }
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isFresh() {
        // Before any fetch, fetchTime is 0, so the difference equals the current epoch time and
        // the entry counts as stale.
        return System.currentTimeMillis() - fetchTime < PreconnectManager.headInfoOutdateTime;
    }

    public List<c> getConnections() {
        return connections;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getHeader(String name) {
        if (headers != null) {
            return headers.get(name);
        }
        return response != null ? response.getHeader(name) : null;
    }

    @Override
    public int getResponseCode() throws IOException {
        return statusCode;
    }

    @Override
    public void disconnect() {
        if (response != null) {
            response.disconnect();
        }
    }

    public void waitForFetch() throws InterruptedException {
        synchronized (lock) {
            // If fetch has not started, loading is false and this returns at once.
            if (loading && headers == null) {
                lock.wait();
            }
        }
    }

    public boolean isSuccessCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
