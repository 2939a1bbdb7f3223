package notes.engine;

import android.graphics.Bitmap;

/** Makes and frees the bitmaps of rendered notebook pages. */
public class NoteBitmaps {
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config, boolean cached) {
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Nothing is kept between pages, so there is nothing to drop. */
    public static void clearCache() {
    }
}
