package cache;

import java.util.Map;

/**
 * The cache of queued requests' answers; the requests keep the raw answer in its entry.
 */
public interface DownloadManager {
    class CacheEntry {
        public byte[] data;
        public Map<String, String> responseHeaders;
    }
}
