/*
 * Loads bitmaps by URL, size and scale type, checking an ImageCache first and otherwise issuing
 * one ImageRequest per cache key through the Downloader. Later callers for a key already being
 * fetched are attached as containers to its BatchedImageRequest. That request sits in
 * inFlightRequests until the response arrives and then moves to batchedRequests. Responses are
 * handled on the cached thread pool and written to the cache. After batchDelayMillis each waiting
 * container gets onComplete or onError and then onFinish on the main thread. For each call,
 * onStart is posted to the main thread before the cache lookup.
 */
package app.file;

import cache.DownloadManager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bytedance.sdk.component.adnet.core.Request;
import com.bytedance.sdk.component.adnet.err.VAdError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.net.DownloadResponse;
import app.net.DownloadResponse.Listener;
import app.net.Downloader;

public class ImageLoader {

    public final Downloader requestQueue;
    public final ImageCache imageCache;
    /**
     * 线程池供理bitmap使用
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * 延迟对于批次传递的时间，以毫秒为单位
     */
    public int batchDelayMillis = 50;
    /**
     * HashMap of cache key -> BatchedImageRequest 以前或现在的请求
     */

    public final Map<String, BatchedImageRequest> inFlightRequests =
            Collections.synchronizedMap(new HashMap<String, BatchedImageRequest>());
    /**
     * Holds requests that already have a result but whose delayed delivery has not run yet;
     * doFetchImage looks here too, so a caller arriving during the delay joins that batch instead
     * of starting a new fetch.
     */
    public final Map<String, BatchedImageRequest> batchedRequests =
            Collections.synchronizedMap(new HashMap<String, BatchedImageRequest>());
    /**
     * Every listener callback is posted through this handler, so onStart, onComplete, onError and
     * onFinish run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    public ImageLoader(Downloader queue, ImageCache imageCache) {
        requestQueue = queue;
        // A null cache is replaced by DefaultImageCache, so imageCache is never null after
        // construction.
        this.imageCache=imageCache==null? new DefaultImageCache():imageCache;
    }


    /**
     * 获取bitmap使用它的缓存key
     */
    private String buildCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // A non-empty key from the cache wins. Otherwise the key joins size, scale-type ordinal
        // and URL: url "a.png" at 100x50 gives "#W100#H50#S", then the ordinal, then "a.png". The
        // 12 is only the builder's starting capacity.
        String cacheKey = imageCache.getCacheKey(url, maxWidth, maxHeight, scaleType);
        if(!TextUtils.isEmpty(cacheKey)){
            return cacheKey;
        }
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append("#S")
                .append(scaleType.ordinal()).append(url).toString();
    }


    /**
     * 获取bitmap
     */

    public void getImage(String url, ImageListener2 listener) {
        // Passes 0 for both sizes, and those zeros also become part of the cache key.
        getImageWithSize(url, listener, 0, 0);
    }

    /**
     * 获取指定大小的bitmap
     */
    public void getImageWithSize(String url, ImageListener2 listener, int maxWidth, int maxHeight) {
        // Uses CENTER_INSIDE and no custom decoder.
        getImageWithDecoder(url, listener, null, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * 使用现有缓存获bitmap
     */
    public void getImageWithDecoder(final String url, final ImageListener2 listener, final BitmapDecoder decoder, final int maxWidth, final int maxHeight,
                                    final ImageView.ScaleType scaleType) {
        // All work, including the cache lookup, runs on the pool rather than the caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doFetchImage(url, listener, decoder, maxWidth, maxHeight, scaleType);
            }
        });
    }
    private void doFetchImage(final String url, final ImageListener2 listener, BitmapDecoder decoder, int maxWidth,
                              int maxHeight, ImageView.ScaleType scaleType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });

        final String requestKey = buildCacheKey(url, maxWidth, maxHeight, scaleType);
        Bitmap cachedBitmap = imageCache.getBitmap(requestKey);
        byte[] bytes = imageCache.getBytes(requestKey);
        // A fetch starts only when both the bitmap and the raw bytes are missing; either one alone
        // counts as a cache hit.
        if (cachedBitmap == null&&bytes.length<=0 ) {
            ImageContainer2 imageContainer =
                    new ImageContainer2(new byte[]{},null, url, requestKey, listener);
            // Locking inFlightRequests makes this check-then-insert one step against other callers
            // and against the delivery runnable, which removes from batchedRequests under the same
            // lock.
            synchronized (inFlightRequests) {
            BatchedImageRequest request = inFlightRequests.get(requestKey);
            if (request == null) {
                request = batchedRequests.get(requestKey);
            }
            if (request != null) {
                // Joins the running fetch; this container is notified when that batch is
                // delivered, so no completion is posted here.
                request.addContainer(imageContainer);
                return;
            }

            // The request key goes to the response listener so the result finds this same
            // BatchedImageRequest.
            Request<Bitmap> newRequest =
                    createRequest(url, maxWidth, maxHeight, scaleType, requestKey, decoder, listener);
            requestQueue.add(newRequest);
            inFlightRequests.put(requestKey,
                    new BatchedImageRequest(newRequest, imageContainer));
            return;
            }
        }
        // found in the cache
        // 如果命中缓存
        final ImageContainer2 container =
                new ImageContainer2(imageCache.getBytes(requestKey),cachedBitmap, url, null, null);

        // Cache hit: the container has no cache key and no listener, and onComplete gets
        // fromImageCache set to true.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //回调
                listener.onComplete(container,true);
                listener.onFinish();
            }
        });
        return;
    }

    /**
     * 创建图片请求，有decoder时用它解码
     */
    public Request<Bitmap> createRequest(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                                         String cacheKey, final BitmapDecoder decoder, ImageListener2 listener) {
        // Decodes as ARGB_4444. A supplied decoder replaces ImageRequest's resizing decode
        // entirely, so maxWidth and maxHeight then shape only the cache key.
        return new ImageRequest(url, new ImageResponseListener(this, cacheKey, listener), maxWidth, maxHeight,
                scaleType, Bitmap.Config.ARGB_4444) {
            @Override
            public Bitmap decodeBitmap(byte[] data) {
                BitmapDecoder bitmapDecoder = decoder;
                return bitmapDecoder != null ? bitmapDecoder.decode(data) : super.decodeBitmap(data);
            }
        };
    }

    /**
     * 请求结果的监听
     */
    public class ImageResponseListener implements Listener<Bitmap> {

        public final ImageLoader imageLoader;
        public final ImageListener2 listener;
        public final String key;

        public ImageResponseListener(ImageLoader imageLoader, String key, ImageListener2 listener) {
            this.imageLoader = imageLoader;
            this.key = key;
            this.listener = listener;
        }

        /**
         * Hands the result to the loader's pool, so cache writes and map updates run off the
         * thread that delivered the response.
         */
        @Override
        public void onResponse(final DownloadResponse<Bitmap> response) {
            imageLoader.executor.execute(new Runnable() {
                @Override
                public void run() {
                    imageLoader.onFetchSuccess(key, response,listener);
                }
            });
        }

        @Override
        public void onError(final DownloadResponse<Bitmap> response) {
            imageLoader.executor.execute(new Runnable() {
                @Override
                public void run() {
                    imageLoader.onFetchError(key, response);
                }
            });
        }
    }

    /**
     * 请求成功后在线程池中处理响应
     */
    public void onFetchSuccess(String cacheKey, DownloadResponse<Bitmap> response,ImageListener2 listener) {
        // Update the cache.
        //判断下是否是缓存的数据
        DownloadManager.CacheEntry entry = response.cacheEntry;
        // Raw bytes are stored only when a cache entry exists and the requesting listener accepts
        // its data; otherwise an empty array is stored with the bitmap.
        byte[] bytes = new byte[]{};
        if(entry!=null) {
            if(listener.isDataValid(entry.data)){
                bytes = response.cacheEntry.data;
            }
        }
        imageCache.put(cacheKey, response.data,bytes);

        // The batch is taken out of inFlightRequests before it is scheduled. If no batch is found,
        // nothing is delivered, although the cache has already been updated.
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);
        if (request != null) {
            request.cachedBitmap = response.data;
            request.setResponse(response);
            scheduleBatchDelivery(cacheKey, request);
        }
    }

    /**
     * 处理请求中的任何错误的回调线程
     */
    public void onFetchError(String cacheKey, DownloadResponse<Bitmap> response) {
        //将cacheKey的BatchedImageRequest从inflight移动到batch映射
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);
        // Errors are not cached; each waiting container receives onError with this response.
        if (request != null) {
            request.setError(response.error);
            request.setResponse(response);
            scheduleBatchDelivery(cacheKey, request);
        }
    }
    /**
     * 延迟批量传递该请求的结果
     */
    private void scheduleBatchDelivery(final String cacheKey, BatchedImageRequest request) {
        // The batch is put into batchedRequests before the runnable is posted, so it is visible to
        // new callers for the whole delay.
        batchedRequests.put(cacheKey, request);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 获取一个批量请求提供实时更新的容器

                BatchedImageRequest bir;
                // Removed before delivery, so the next call for this key checks the cache and
                // fetches again if needed.
                synchronized (inFlightRequests) {
                    bir = batchedRequests.remove(cacheKey);
                }
                if (bir != null) {
                    // Iterates over a copy because other threads may still append to containers;
                    // containers with a null listener are skipped.
                    for (final ImageContainer2 container: new ArrayList<ImageContainer2>(bir.containers)) {
                        if(container.listener ==null){
                            continue;
                        }
                        // 如果错误则触发错误监听
                        if (bir.getError() == null) {
                            // Every container for the key gets the same bitmap and the response's
                            // cache-entry data, or an empty array when there is no entry. This
                            // data is not passed through isDataValid.
                            container.responseData = bir.getResponse().cacheEntry != null
                                    ? bir.getResponse().cacheEntry.data : new byte[]{};
                            container.bitmap = bir.cachedBitmap;
                            //回调
                            container.listener.onComplete(container,false);
                        } else {
                            container.listener.onError(bir.getResponse());
                        }
                        // onFinish follows both onComplete and onError, once per container.
                        container.listener.onFinish();
                    }
                }
            }
        };

        // With the default 50, delivery runs about 50 ms after the result is handled.
        mainHandler.postDelayed(runnable,batchDelayMillis);
    }


    /**
     * 数据
     */
    public class ImageContainer2 {
        /**
         * For fetched images, responseData and bitmap are filled in at delivery; for cache-hit
         * containers, listener and cacheKey are null.
         */
        public byte[] responseData;
        public Bitmap bitmap;
        public final ImageListener2 listener;
        public final String requestUrl;
        public final String cacheKey;
        public ImageContainer2(byte[] responseData,Bitmap bitmap, String requestUrl, String cacheKey, ImageListener2 listener) {
            this.responseData = responseData;
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * 请求监听器
     */

    public interface  ImageListener2 extends Listener<Bitmap> {

        /**
         * Called in onFetchSuccess to decide whether the response's cache-entry bytes are stored
         * with the bitmap.
         */
        boolean isDataValid(byte[] bytes);

        /**
         * fromImageCache is true for cache hits and false for fetched results.
         */
        void onComplete(ImageContainer2 container,boolean fromImageCache);

        void onStart();

        void onFinish();
    }

    public interface BitmapDecoder{
        Bitmap decode(byte[] bytes);
    }
    /**
     * 缓存接口
     */
    public interface ImageCache {
        /**
         * 获取缓存
         *
         * @param key 唯一键确定
         * @return 返回缓存的bitmap，如果没有则为null
         */
        Bitmap getBitmap(String key);

        /**
         * 保存创建的bitmap
         *
         * @param key 唯一键确定此位图的请求
         * @param bitmap 将被缓存的bitmap
         * @param bytes 图片的原始数据
         */
        void put(String key, Bitmap bitmap,byte[] bytes);

        /**
         * doFetchImage counts a non-empty result as a cache hit even when no bitmap is cached.
         */
        byte[] getBytes(String key);

        /**
         * 获取唯一的CacheKey
         *
         * @param url 唯一键确定此位图的请求
         * @return 返回缓存的bitmap唯一Id，如果没有则为null
         */
        String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType);
    }


    /**
     * Groups every container waiting on one fetch, plus the bitmap, response and error that are
     * shared once it completes.
     */
    public static class BatchedImageRequest {
        /**
         * The request being tracked
         */
        public final Request<?> request;

        /**
         * The result of the request being tracked by this item
         */
        public DownloadResponse<Bitmap> response;

        public Bitmap cachedBitmap;

        /**
         * Error if one occurred for this response
         */
        public VAdError error;
        /**
         * A synchronized list, because addContainer runs on pool threads while delivery copies the
         * list on the main thread.
         */
        public final List<ImageContainer2> containers = Collections.synchronizedList(new ArrayList<ImageContainer2>());

        public VAdError getError() {
            return error;
        }

        public void setError(VAdError error) {
            this.error = error;
        }
        /**
         * Constructs a new BatchedImageRequest object
         * @param request The request being tracked
         * @param container The ImageContainer of the person who initiated the request.
         */
        public BatchedImageRequest(Request<?> request, ImageContainer2 container) {
            this.request = request;
            containers.add(container);
        }

        public void addContainer(ImageContainer2 container) {
            containers.add(container);
        }



        public void setResponse(DownloadResponse<Bitmap> response) {
            this.response = response;
        }

        public DownloadResponse<Bitmap> getResponse() {
            return response;
        }

    }
}
