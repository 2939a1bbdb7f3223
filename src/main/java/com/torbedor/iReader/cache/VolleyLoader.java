package com.torbedor.iReader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.FILE;

import java.io.ByteArrayInputStream;

import app.net.DownloadResponse;
import app.net.Downloader;

/**
 * The app's image loader and its memory cache of decoded bitmaps.
 */
public class VolleyLoader {
    public static final VolleyLoader instance = new VolleyLoader();
    public final ImageLoader imageLoader = new ImageLoader();
    /** Fetches on the app's request queue; one request for callers of the same address at once. */
    public final app.file.ImageLoader fetcher = new app.file.ImageLoader(new Downloader(), null);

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
        get(url, savePath, listener, config, 0, 0);
    }

    private void get(final String url, final String savePath, final ImageListener listener, final Bitmap.Config config, final int width, final int height) {
        Bitmap cached = imageLoader.imageCache.get(width > 0 && height > 0 ? sizedKey(url, width, height) : url);
        if (cached == null && FILE.isExist(savePath)) {
            cached = decode(url, savePath, config, width, height);
        }
        if (cached != null) {
            listener.onResponse(new ImageContainer(cached, url), true);
            return;
        }
        fetcher.getImage(url, new app.file.ImageLoader.ImageListener2() {
            @Override
            public boolean isDataValid(byte[] bytes) {
                return bytes != null && bytes.length > 0;
            }

            @Override
            public void onComplete(app.file.ImageLoader.ImageContainer2 container, boolean fromImageCache) {
                String temp = savePath + ".tmp";
                Bitmap bitmap = FILE.copy(new ByteArrayInputStream(container.responseData), temp) >= 0 && FILE.rename(temp, savePath)
                        ? decode(url, savePath, config, width, height) : null;
                answer(listener, url, bitmap, bitmap == null ? "can't decode or save " + url : null);
            }

            @Override
            public void onError(DownloadResponse<Bitmap> response) {
                answer(listener, url, null, String.valueOf(response.error));
            }

            @Override
            public void onResponse(DownloadResponse<Bitmap> response) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private static String sizedKey(String url, int width, int height) {
        return url + "#" + width + "x" + height;
    }

    private Bitmap decode(String url, String path, Bitmap.Config config, int width, int height) {
        if (width <= 0 || height <= 0) {
            return decode(url, path, config);
        }
        Bitmap bitmap = get(path, width, height);
        if (bitmap != null) {
            imageLoader.imageCache.put(sizedKey(url, width, height), bitmap);
        }
        return bitmap;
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
        public final imagecache.BitmapCache imageCache = new imagecache.BitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));

        public imagecache.BitmapCache getImageCache() {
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

    /** The image of the address from the memory cache, or null when it is not loaded. */
    public Bitmap get(android.content.Context context, String url) {
        return url == null ? null : imageLoader.imageCache.get(url);
    }

    /** The image file decoded to at most the given size, or null when it can't be read. */
    public Bitmap get(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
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
                    listener, Bitmap.Config.ARGB_8888, width, height);
        }
    }
}
