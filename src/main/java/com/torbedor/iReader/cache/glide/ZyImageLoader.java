package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.base.ErrorVolley;

import image.loader.ImageLoader;
import image.loader.ImageResponse;
import image.loader.RequestListener;

/**
 * Loads network images (covers) through the app's image loader (image.loader.ImageLoader: memory,
 * disk, network), scaled to the size asked for.
 */
public class ZyImageLoader {
    public static final ZyImageLoader instance = new ZyImageLoader();

    public static ZyImageLoader getInstance() {
        return instance;
    }

    /** Width and height 0 keep the image's own size. */
    public void get(final String url, final ZyImageLoaderListener listener, final int width, final int height) {
        ImageLoader.load(url).withListener(new RequestListener<Bitmap>() {
            @Override
            public void onSuccess(ImageResponse<Bitmap> response) {
                Bitmap bitmap = response.getData();
                if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
                listener.onResponse(bitmap, url, response.fromCache);
            }

            @Override
            public void onError(int errorCode, String errorMessage, Throwable error) {
                listener.onError(new ErrorVolley(errorMessage), url, null);
            }
        });
    }
}
