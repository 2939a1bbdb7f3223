/*
 * Result object passed to listeners. update stores the data and copies the request's tag as url,
 * its key, its size and its cache flag, then returns itself. updateWithHeaders also records the
 * response headers and whether the data came from cache.
 */
package image.loader;

import java.util.Map;

import app.image.ImageRequest;

/**
 * 加载资源返回的结果
 */
public class ImageResponse<T> {

    public String url;
    public String key;
    public T data;
    public int width;
    public Map<String, String> headers;
    public int height;
    public boolean fromCache;
    public boolean cacheEnabled;

    public ImageResponse update(ImageRequest request, T data) {
        this.data = data;
        this.url = request.getTag();
        this.key = request.getKey();
        this.width = request.getWidth();
        this.height = request.getHeight();
        this.cacheEnabled = request.isCacheEnabled();
        return this;
    }

    /**
     * Sets headers and the cache origin first, then delegates, so both paths share the copying in
     * update.
     */
    public ImageResponse updateWithHeaders(ImageRequest request, T data, Map<String, String> headers, boolean fromCache) {
        this.headers = headers;
        this.fromCache = fromCache;
        return update(request, data);
    }

    public T getData() {
        return data;
    }
}
