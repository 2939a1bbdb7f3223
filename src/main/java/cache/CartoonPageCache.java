package cache;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

/** Decoded comic pages by image path, shared while a comic is read; the reader empties it when it closes. */
public class CartoonPageCache {
    private static final CartoonPageCache INSTANCE = new CartoonPageCache();
    public final ConcurrentHashMap<String, Bitmap> pages = new ConcurrentHashMap<>();

    public static CartoonPageCache getInstance() {
        return INSTANCE;
    }
}
