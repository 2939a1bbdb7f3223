package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * A loaded image with the address it came from.
 */
public class ImageContainer {
    public final Bitmap mBitmap;
    public final String requestUrl;

    public ImageContainer(Bitmap bitmap, String requestUrl) {
        this.mBitmap = bitmap;
        this.requestUrl = requestUrl;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
