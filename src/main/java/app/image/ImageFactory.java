/*
 * Process-wide holder of the image loader's configuration and components: bitmap memory cache,
 * memory and disk byte caches, request factory, key generator and executor. initialize builds the
 * single instance from an ImageLoaderConfig and must run before getInstance. Each component is
 * created on the first call to its getter, taking the one supplied in the config when present and
 * a default otherwise, then reused. The disk byte cache is built with the shared executor, so its
 * first use also creates that executor.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import floatMessage.DecodeOptions;

import image.loader.CacheConfig;
import image.loader.ByteArrayDiskCache;
import image.loader.ByteArrayMemoryCache;
import image.loader.BitmapCache;
import image.loader.ImageLoaderConfig;
import image.loader.KeyGenerator;
import image.loader.RequestFactory;

public class ImageFactory {
    public static volatile ImageFactory instance = null;

    public final ImageLoaderConfig config;
    /**
     * Cache sizes and directory come from the config's CacheConfig, or from the context when the
     * config has none.
     */
    public CacheConfig environment;
    public ExecutorService executor;
    public BitmapCache memoryCache;
    public ByteArrayDiskCache downloader;
    public ByteArrayMemoryCache dataFetcher;
    public RequestFactory bitmapDecoder;
    public KeyGenerator requestFactory;
    /**
     * Concurrent map from a string key to the requests waiting on it; only exposed through
     * getPendingRequests here.
     */
    public Map<String, List<ImageRequest>> pendingRequests = new ConcurrentHashMap<>();

    public ImageFactory(Context context, ImageLoaderConfig configs) {
        // A null config throws NullPointerException here, before the logger is set.
        config = Preconditions.checkNotNull(configs);
        environment = config.getCacheConfig();
        if (environment == null) {
            environment = CacheConfig.fromContext(context);
        }
    }

    public static ImageFactory getInstance() {
        // Throws with this message until initialize has run.
        return Preconditions.checkNotNull(instance, "ImageFactory was not initialized!");
    }

    /**
     * Each call replaces the instance, so components are created afresh for the new one, and
     * routes LogBridge to the new config's logger.
     */
    public static synchronized void initialize(Context context, ImageLoaderConfig configs) {
        instance = new ImageFactory(context, configs);
        LogBridge.setLogger(configs.getLogger());
    }

    private BitmapCache createMemoryCache() {
        BitmapCache customCache = config.getBitmapCache();
        if (customCache != null) {
            // A supplied bitmap cache is wrapped, unlike the other supplied components, which are
            // returned as they are.
            return memorycache.BitmapCacheFactory.wrap(customCache);
        }
        // Both memory caches are sized from the same memory figure of the cache config.
        return memorycache.BitmapCacheFactory.create(environment.getMemorySize());
    }

    private ByteArrayMemoryCache createDataFetcher() {
        ByteArrayMemoryCache customCache = config.getMemoryBytesCache();
        if (customCache != null) {
            return customCache;
        }
        return memorycache.ByteArrayCacheFactory.create(environment.getMemorySize());
    }

    private RequestFactory createBitmapDecoder() {
        RequestFactory customDecoder = config.getRequestFactory();
        if (customDecoder != null) {
            return customDecoder;
        }
        return readDuration.RequestFactoryProvider.create();
    }

    private ByteArrayDiskCache createDownloader() {
        ByteArrayDiskCache customCache = config.getDiskBytesCache();
        if (customCache != null) {
            return customCache;
        }
        // Directory and size come from the cache config; it is given the executor from
        // getExecutor, creating it if needed.
        return new diskcache.FileByteArrayCache(environment.getDirectory(), environment.getDiskSize(), getExecutor());
    }

    private KeyGenerator createRequestFactory() {
        KeyGenerator keyCreator = config.getKeyGenerator();
        if (keyCreator != null) {
            return keyCreator;
        }
        return defaults.KeyGeneratorFactory.create();
    }

    private ExecutorService createExecutor() {
        ExecutorService providedExecutor = config.getExecutor();
        if (providedExecutor != null) {
            return providedExecutor;
        }
        return defaults.ExecutorFactory.create();
    }

    public ExecutorService getExecutor() {
        if (executor == null) {
            executor = createExecutor();
        }
        return executor;
    }

    /**
     * Width and height come straight from the request; a missing scale type or bitmap config falls
     * back to the DecodeOptions defaults.
     */
    public DecodeOptions buildOptions(ImageRequest imageRequest) {
        ImageView.ScaleType scaleType = imageRequest.getScaleType();
        if (scaleType == null) {
            scaleType = DecodeOptions.DEFAULT_SCALE_TYPE;
        }

        Bitmap.Config bitmapConfig = imageRequest.getBitmapConfig();
        if (bitmapConfig == null) {
            bitmapConfig = DecodeOptions.DEFAULT_CONFIG;
        }

        return new DecodeOptions(imageRequest.getWidth(), imageRequest.getHeight(), scaleType, bitmapConfig);
    }

    public BitmapCache getMemoryCache() {
        if (memoryCache == null) {
            memoryCache = createMemoryCache();
        }
        return memoryCache;
    }

    public ByteArrayDiskCache getDownloader() {
        if (downloader == null) {
            downloader = createDownloader();
        }
        return downloader;
    }

    public ByteArrayMemoryCache getDataFetcher() {
        if (dataFetcher == null) {
            dataFetcher = createDataFetcher();
        }
        return dataFetcher;
    }

    public RequestFactory getBitmapDecoder() {
        if (bitmapDecoder == null) {
            bitmapDecoder = createBitmapDecoder();
        }
        return bitmapDecoder;
    }

    public KeyGenerator getRequestFactory() {
        if (requestFactory == null) {
            requestFactory = createRequestFactory();
        }
        return requestFactory;
    }

    public Map<String, List<ImageRequest>> getPendingRequests() {
        return pendingRequests;
    }
}
