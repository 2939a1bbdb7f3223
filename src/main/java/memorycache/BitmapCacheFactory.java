/*
 * Wraps an Android LruCache that counts each bitmap by its byte size behind the loader's
 * BitmapCache interface, turning away null keys and bitmaps instead of passing them on.
 */
package memorycache;

import android.graphics.Bitmap;
import android.util.LruCache;

import image.loader.BitmapCache;

/**
 * The image loader's memory cache of decoded bitmaps, counted in bytes.
 */
public class BitmapCacheFactory {
    public static BitmapCache create(int maxBytes) {
        // LruCache rejects a size of zero or less; with the floor of 1 any real bitmap is evicted
        // as soon as it is put.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        return new BitmapCache() {
            @Override
            public boolean tryPut(String key, Bitmap bitmap) {
                if (key == null || bitmap == null) {
                    return false;
                }
                cache.put(key, bitmap);
                return true;
            }

            @Override
            public Bitmap get(String key) {
                return key == null ? null : cache.get(key);
            }
        };
    }

    /** The app's own cache, as it is. */
    public static BitmapCache wrap(BitmapCache cache) {
        return cache;
    }
}
