/*
 * Runs one HTTP GET per connect or download call on HttpChannel's shared executor and reports to
 * the inherited listener. The worker sets the request headers, then reads the status and the
 * response headers. For download it streams the body into a file, keeping only the bytes inside
 * the requested range. stop may come from another thread: it disconnects the live connection, and
 * the canceled flag, checked by report and by the read loop, keeps anything further from reaching
 * the listener.
 */
package http.download;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import http.HttpContext;
import http.HttpEvent;

/**
 * A GET on a worker thread that reports to its listener: 10 with the answer's headers (lower-case
 * names), then for download 7 once the body is in the file, or 0 when it fails. Stopped, it
 * reports nothing more.
 */
public class HttpRequest extends HttpEvent {
    public final HttpContext context;
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** The file holds the bytes rangeStart..rangeEnd of the resource (0, 0: all of it). */
    public int rangeStart;
    public int rangeEnd;
    /**
     * Volatile because the worker assigns it and stop reads it from another thread.
     */
    public volatile HttpURLConnection connection;

    public HttpRequest(HttpContext context) {
        super(null);
        this.context = context;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public void connect(final String url) {
        HttpChannel.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A null path makes run return after reporting the headers, so the body is never
                // read.
                HttpRequest.this.run(url, null);
            }
        });
    }

    /** GET into the file: each byte at its offset in the resource less rangeStart. */
    public void download(final String url, final String path) {
        HttpChannel.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpRequest.this.run(url, path);
            }
        });
    }

    private void run(String url, String path) {
        try {
            connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(HttpChannel.TIMEOUT);
            connection.setReadTimeout(HttpChannel.TIMEOUT);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            responseCode = connection.getResponseCode();
            HashMap<String, String> answer = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // The status line comes back under a null key and is skipped; for a repeated
                // header only the first value is kept.
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    answer.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                }
            }
            // Headers of a non-2xx answer are never reported; the thrown IOException becomes event
            // 0 with a message such as "HTTP 404".
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode);
            }
            report(10, answer);
            if (path == null || canceled) {
                return;
            }
            // A 206 starts where its Content-Range says, a 200 at the resource's first byte.
            String contentRange = answer.get("content-range");
            // Example: "bytes 100-199/1000" becomes 100. A value not in that form stays unchanged,
            // parseLong throws, and the failure is reported as event 0.
            long offset = responseCode == 206 && contentRange != null
                    ? Long.parseLong(contentRange.replaceAll("^bytes\\s+(\\d+)-.*$", "$1")) : 0;
            long last = rangeEnd > 0 ? rangeEnd : Long.MAX_VALUE;
            try (InputStream in = connection.getInputStream(); RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                byte[] buffer = new byte[8192];
                int n;
                // Example with rangeStart 100, rangeEnd 199 and a 200 answer: offset is 0, and the
                // first 8192-byte chunk gives from 100 and to 199, so those 100 bytes go to file
                // position 0. Offset then becomes 8192, past last, and the loop ends without
                // reading the rest.
                while (!canceled && offset <= last && (n = in.read(buffer)) != -1) {
                    long from = Math.max(offset, rangeStart);
                    long to = Math.min(offset + n - 1, last);
                    if (from <= to) {
                        file.seek(from - rangeStart);
                        file.write(buffer, (int) (from - offset), (int) (to - from + 1));
                    }
                    offset += n;
                }
            }
            if (!canceled) {
                report(7, path);
            }
        } catch (IOException | RuntimeException e) {
            LOG.E("HttpRequest", url + ": " + e);
            report(0, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void report(int type, Object data) {
        if (!canceled && listener != null) {
            listener.onHttpEvent(this, type, data);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Read once into a local so the null check and the disconnect see the same connection.
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
    }

    /** Lets go of the listener. */
    public void release() {
        listener = null;
    }
}
