package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Receives a ZyImageLoader result on the main thread.
 */
public interface ZyImageLoaderListener {
    void onResponse(Bitmap bitmap, String uri, boolean isImmediate);

    void onError(Exception exception, String uri, Drawable drawable);
}
