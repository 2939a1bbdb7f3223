/*
 * Bundles the pluggable parts of the image loader: key generator, executor, request factory, three
 * caches, cache sizing and logger. Callers fill a Builder and call build, and the constructor
 * copies each Builder field through the Builder's static getters. The built config exposes the
 * same values through instance getters. Only the request factory and executor have Builder
 * setters, so the other parts are set by assigning the Builder's public fields.
 */
package image.loader;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public class ImageLoaderConfig {

    public KeyGenerator keyGenerator;
    public ExecutorService executor;
    public RequestFactory requestFactory;
    public ByteArrayMemoryCache memoryBytesCache;
    public BitmapCache bitmapCache;
    public ByteArrayDiskCache diskBytesCache;
    public CacheConfig cacheConfig;
    public Logger2 logger;

    /**
     * Copies references only, so any part left unset on the Builder stays null here and no default
     * is filled in.
     */
    public ImageLoaderConfig(Builder builder) {
        this.keyGenerator = Builder.getKeyGenerator(builder);
        this.executor = Builder.getExecutor(builder);
        this.requestFactory= Builder.getRequestFactory(builder);
        //缓存
        this.bitmapCache=Builder.getBitmapCache(builder);
        this.memoryBytesCache = Builder.getMemoryBytesCache(builder);
        this.diskBytesCache = Builder.getDiskBytesCache(builder);
        //配置
        this.cacheConfig=Builder.getCacheConfig(builder);
        //工具类处理
        this.logger=Builder.getLogger(builder);


    }

    /**
     * The context is not used, and the result comes from a Builder with nothing set, so every part
     * is null.
     */
    public static ImageLoaderConfig createDefault(Context context) {
        return new Builder().build();
    }

    /**
     * Mutable staging object: each build call snapshots the current fields into a new config, so
     * later changes to the Builder do not reach configs already built.
     */
    public static class Builder {

        public KeyGenerator keyGenerator;
        public ExecutorService executor;
        public RequestFactory requestFactory;
        public BitmapCache bitmapCache;
        public ByteArrayDiskCache diskBytesCache;
        public ByteArrayMemoryCache memoryBytesCache;
        public Logger2 logger;
        public CacheConfig cacheConfig;

        /**
         * The static getters take the Builder explicitly and return its field unchanged.
         */
        public static KeyGenerator getKeyGenerator(Builder builder) {
            return builder.keyGenerator;
        }

        /**
         * Returns this so setter calls can be chained before build.
         */
        public Builder setRequestFactory(RequestFactory requestFactory) {
            this.requestFactory = requestFactory;
            return this;
        }

        public static RequestFactory getRequestFactory(Builder builder) {
            return builder.requestFactory;
        }

        public static ExecutorService getExecutor(Builder builder) {
            return builder.executor;
        }

        public Builder setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public static ByteArrayDiskCache getDiskBytesCache(Builder builder) {
            return builder.diskBytesCache;
        }

        public static BitmapCache getBitmapCache(Builder builder) {
            return builder.bitmapCache;
        }

        public static ByteArrayMemoryCache getMemoryBytesCache(Builder builder) {
            return builder.memoryBytesCache;
        }

        public static CacheConfig getCacheConfig(Builder builder) {
            return builder.cacheConfig;
        }

        public static Logger2 getLogger(Builder builder) {
            return builder.logger;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }


    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    public KeyGenerator getKeyGenerator() {
        return keyGenerator;
    }


    public ExecutorService getExecutor() {
        return executor;
    }

    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    public ByteArrayMemoryCache getMemoryBytesCache() {
        return memoryBytesCache;
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public ByteArrayDiskCache getDiskBytesCache() {
        return diskBytesCache;
    }

    public Logger2 getLogger() {
        return logger;
    }
}
