/*
 * Wraps a StreamConnection opened ahead of time, together with the header list it was opened with,
 * so PreconnectCache.takeConnection can match it, wait for it and reuse it. Response code,
 * headers, disconnect and close go to the wrapped connection, and give 0, null or nothing when
 * there is none.
 */
package download.preconnect;

import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.network.download.StreamConnection;

public class PreconnectConnection implements StreamConnection {
    public List<c> connections;
    public long timestamp;
    public Object lock;
    public boolean connecting;
    public StreamConnection connection;
    public InputStream stream;

    public void waitForConnect() throws InterruptedException {
        synchronized (lock) {
            if (connecting && connection == null) {
                // Waits once with no timeout, so it returns only when another thread notifies
                // lock.
                lock.wait();
            }
        }
    }

    public List<c> getConnections() {
        return connections;
    }

    public boolean isAvailable() {
        try {
            boolean isavailable = false;
            if (connection != null) {
                isavailable = isSuccessCode(connection.getResponseCode());
            }
            return isavailable;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isFresh() {
        // Example: with a timestamp of 1,000,000 and the default limit of 300,000 ms, the
        // connection is fresh through 1,299,999 and stale from 1,300,000.
        return System.currentTimeMillis() - timestamp < PreconnectManager.connectionOutdateTime;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns the stream field, not the wrapped connection's stream.
        if (stream != null) {
            return stream;
        }
        return null;
    }

    @Override
    public int getResponseCode() throws IOException {
        if (connection != null) {
            return connection.getResponseCode();
        }
        return 0;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public String getHeader(String name) {
        return connection != null ? connection.getHeader(name) : null;
    }

    public boolean isSuccessCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
