package toolbox;

import cache.DownloadManager;

import java.util.Map;

import net.IdeaCallbacks;

/**
 * Reads what the queued requests need from a response's headers.
 */
public class HttpHeaderParser {

    /** The charset named in Content-Type, else the default. */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1];
                }
            }
        }
        return defaultCharset;
    }

    /** The cache entry of the answer: its body and headers. */
    public static DownloadManager.CacheEntry parseCacheHeaders(IdeaCallbacks response) {
        DownloadManager.CacheEntry entry = new DownloadManager.CacheEntry();
        entry.data = response.data;
        entry.responseHeaders = response.headers;
        return entry;
    }
}
