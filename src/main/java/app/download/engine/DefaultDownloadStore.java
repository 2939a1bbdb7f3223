package app.download.engine;

import app.download2.ByteLimiter;

/**
 * Chunk count for a download's length: one chunk below 1 MB, then one more for each further MB,
 * at most four.
 */
public class DefaultDownloadStore implements ByteLimiter {
    public static final long MB = 1024 * 1024;

    @Override
    public int computeBufferSize(long totalBytes) {
        if (totalBytes < MB) {
            return 1;
        }
        return (int) Math.min(4, totalBytes / MB + 1);
    }
}
