/*
 * Built only through success or error, each of which leaves the other side null; isSuccess tests
 * the error alone, so success with null data still counts as success.
 */
package app.net;

import cache.DownloadManager;

import com.bytedance.sdk.component.adnet.err.VAdError;

/**
 * A queued request's outcome: its result and cache entry, or its error.
 */
public class DownloadResponse<T> {
    public final T data;
    public final DownloadManager.CacheEntry cacheEntry;
    public final VAdError error;

    public interface Listener<T> {
        void onResponse(DownloadResponse<T> response);

        void onError(DownloadResponse<T> response);
    }

    private DownloadResponse(T data, DownloadManager.CacheEntry cacheEntry, VAdError error) {
        this.data = data;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> DownloadResponse<T> success(T data, DownloadManager.CacheEntry cacheEntry) {
        return new DownloadResponse<>(data, cacheEntry, null);
    }

    public static <T> DownloadResponse<T> error(VAdError error) {
        // Data and cache entry are null on this path, so callers must check isSuccess before
        // reading them.
        return new DownloadResponse<>(null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
