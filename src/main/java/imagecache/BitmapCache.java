package imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The app's memory cache of images, by address or file, counted in bytes. */
public class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
