package com.torbedor.iReader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's image loader and its memory cache of decoded bitmaps.
 */
public class VolleyLoader {
    public static final VolleyLoader instance = new VolleyLoader();
    public final ImageLoader imageLoader = new ImageLoader();

    public static VolleyLoader getInstance() {
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static class ImageLoader {
        /** A cache of an eighth of the heap, counted in bytes. */
        public final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        public LruCache<String, Bitmap> getImageCache() {
            return imageCache;
        }

        public void onLowMemory() {
            imageCache.evictAll();
        }
    }
}
