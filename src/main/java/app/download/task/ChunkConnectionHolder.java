/*
 * Pairs a segment's StreamConnection with the url it was opened for. The content length and
 * response code are read from the connection on each call and are not cached here.
 */
package app.download.task;

import app.network.download.StreamConnection;
import download.util.DownloadUtils;

/**
 * A segment's open connection and the url it was opened for.
 */
public class ChunkConnectionHolder {
    public final String url;
    public final StreamConnection connection;

    public ChunkConnectionHolder(String url, StreamConnection connection) {
        this.url = url;
        this.connection = connection;
    }

    public long getContentLength() {
        return DownloadUtils.getContentLength(connection);
    }

    public int getResponseCode() throws java.io.IOException {
        return connection.getResponseCode();
    }
}
