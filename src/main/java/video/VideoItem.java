package video;

import video.cache.KeyHasher;

/**
 * A video to preload: its address, the folder its cache file goes in (named by the address's
 * hash), whether the whole file or only its first preloadSize bytes are fetched, the timeouts
 * (ms), and its status (0 loading, 1 cached).
 */
public class VideoItem {
    public static final int DEFAULT_TIMEOUT = 15000;

    public final String url;
    public final String cacheDir;
    public final boolean preloadAll;
    public final long preloadSize;
    public volatile int status;

    public VideoItem(String url, String cacheDir, boolean preloadAll, long preloadSize) {
        this.url = url;
        this.cacheDir = cacheDir;
        this.preloadAll = preloadAll;
        this.preloadSize = preloadSize;
    }

    public String getUrl() {
        return url;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getCacheKey() {
        return KeyHasher.hash(url);
    }

    public boolean isPreloadAll() {
        return preloadAll;
    }

    public long getPreloadSize() {
        return preloadSize;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getConnectTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public int getReadTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public int getWriteTimeout() {
        return DEFAULT_TIMEOUT;
    }
}
