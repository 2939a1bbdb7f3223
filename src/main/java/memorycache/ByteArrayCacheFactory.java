/*
 * Wraps an Android LruCache of byte arrays, bounded by total byte count, in the
 * ByteArrayMemoryCache interface. tryPut refuses a null key or null data, and get returns null for
 * a null key or a miss.
 */
package memorycache;

import android.util.LruCache;

import image.loader.ByteArrayMemoryCache;

/**
 * The image loader's memory cache of raw image bytes.
 */
public class ByteArrayCacheFactory {
    public static ByteArrayMemoryCache create(int maxBytes) {
        // Capacity is at least 1, because LruCache rejects a maximum size of zero or less.
        final LruCache<String, byte[]> cache = new LruCache<String, byte[]>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                // An empty array still counts as one unit, so every entry takes part of the
                // capacity.
                return Math.max(1, value.length);
            }
        };
        return new ByteArrayMemoryCache() {
            @Override
            public boolean tryPut(String key, byte[] data) {
                if (key == null || data == null) {
                    return false;
                }
                cache.put(key, data);
                return true;
            }

            @Override
            public byte[] get(String key) {
                return key == null ? null : cache.get(key);
            }
        };
    }
}
