package app.file;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * The loader's memory cache: decoded bitmaps and their raw bytes by key. getBytes gives an empty
 * array, never null, for a key it lacks; the key is left to the loader.
 */
public class DefaultImageCache implements ImageLoader.ImageCache {
    public final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    public final LruCache<String, byte[]> bytes = new LruCache<String, byte[]>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return Math.max(1, value.length);
        }
    };

    @Override
    public Bitmap getBitmap(String key) {
        return bitmaps.get(key);
    }

    @Override
    public void put(String key, Bitmap bitmap, byte[] data) {
        if (bitmap != null) {
            bitmaps.put(key, bitmap);
        }
        if (data != null && data.length > 0) {
            bytes.put(key, data);
        }
    }

    @Override
    public byte[] getBytes(String key) {
        byte[] data = bytes.get(key);
        return data == null ? new byte[0] : data;
    }

    @Override
    public String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return null;
    }
}
