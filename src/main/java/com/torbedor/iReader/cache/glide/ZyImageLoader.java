package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;

/**
 * Loads network images (covers) through VolleyLoader, saving each under the image folder by the
 * MD5 of its address.
 */
public class ZyImageLoader {
    public static final ZyImageLoader instance = new ZyImageLoader();

    public static ZyImageLoader getInstance() {
        return instance;
    }

    /** Width and height 0 keep the image's own size. */
    public void get(final String url, final ZyImageLoaderListener listener, final int width, final int height) {
        VolleyLoader.getInstance().get(url, PATH.getImageSaveDir() + MD5.md5(url), new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
                listener.onResponse(bitmap, url, isImmediate);
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                listener.onError(error, url, null);
            }
        }, Bitmap.Config.ARGB_8888);
    }
}
