package com.torbedor.iReader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.io.ByteArrayInputStream;

import http.HttpEvent;
import http.HttpEventListener;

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

    /**
     * Loads the image at the address, keeping its file at savePath: from the memory cache or the
     * saved file at once (isImmediate), else downloaded, saved and decoded, then answered on the
     * main thread.
     */
    public void get(final String url, final String savePath, final ImageListener listener, final Bitmap.Config config) {
        Bitmap cached = imageLoader.imageCache.get(url);
        if (cached == null && FILE.isExist(savePath)) {
            cached = decode(url, savePath, config);
        }
        if (cached != null) {
            listener.onResponse(new ImageContainer(cached, url), true);
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, final Object data) {
                if (eventType == HttpChannel.EVENT_BYTES) {
                    String temp = savePath + ".tmp";
                    final Bitmap bitmap = FILE.copy(new ByteArrayInputStream((byte[]) data), temp) >= 0 && FILE.rename(temp, savePath)
                            ? decode(url, savePath, config) : null;
                    answer(listener, url, bitmap, bitmap == null ? "can't decode or save " + url : null);
                } else if (eventType == HttpChannel.EVENT_ERROR) {
                    answer(listener, url, null, String.valueOf(data));
                }
            }
        });
        channel.getBytes(url);
    }

    private Bitmap decode(String url, String path, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            imageLoader.imageCache.put(url, bitmap);
        }
        return bitmap;
    }

    private static void answer(final ImageListener listener, final String url, final Bitmap bitmap, final String error) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    listener.onResponse(new ImageContainer(bitmap, url), false);
                } else {
                    listener.onErrorResponse(new ErrorVolley(error));
                }
            }
        });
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

    /** The bitmap of an image resource, decoded once and then taken from the memory cache. */
    public Bitmap get(android.content.Context context, int resId) {
        String key = "res:" + resId;
        Bitmap bitmap = imageLoader.imageCache.get(key);
        if (bitmap == null) {
            bitmap = android.graphics.BitmapFactory.decodeResource(context.getResources(), resId);
            if (bitmap != null) {
                imageLoader.imageCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * The image file at the path, decoded to about the given size (from the memory cache when it
     * was decoded before); null when there is none.
     */
    public Bitmap get(String path, int width, int height) {
        String key = path + "#" + width + "x" + height;
        Bitmap bitmap = imageLoader.imageCache.get(key);
        if (bitmap == null && FILE.isExist(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, Math.min(options.outWidth / Math.max(1, width), options.outHeight / Math.max(1, height)));
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                imageLoader.imageCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Loads the image at the address at about the given size: a file on the device at once,
     * else downloaded (kept at savePath, or in the image folder when that is null).
     */
    public void get(String url, String savePath, ImageListener listener, int width, int height) {
        Bitmap local = url != null && url.startsWith("/") ? get(url, width, height) : null;
        if (local != null) {
            listener.onResponse(new ImageContainer(local, url), true);
        } else if (url != null && url.startsWith("/")) {
            listener.onErrorResponse(new ErrorVolley("no image at " + url));
        } else {
            get(url, savePath != null ? savePath : com.torbedor.iReader.app.PATH.getImageSaveDir() + com.torbedor.iReader.tools.MD5.md5(String.valueOf(url)),
                    listener, Bitmap.Config.ARGB_8888);
        }
    }
}
