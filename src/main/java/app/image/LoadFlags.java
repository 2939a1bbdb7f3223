/*
 * Memory and disk cache switches for a request; createDefault enables both, and ImageRequest falls
 * back to it.
 */
package app.image;

public class LoadFlags {
    public boolean memoryCache;

    public boolean diskCache;

    public LoadFlags(boolean memoryCache, boolean diskCache) {
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
    }

    public static LoadFlags createDefault() {
        return new LoadFlags(true, true);
    }

}
