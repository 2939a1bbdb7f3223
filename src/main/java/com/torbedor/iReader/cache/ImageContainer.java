package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * A loaded image with the address it came from.
 */
public class ImageContainer {
    public final Bitmap bitmap;
    public final String requestUrl;

    public ImageContainer(Bitmap bitmap, String requestUrl) {
        this.bitmap = bitmap;
        this.requestUrl = requestUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
