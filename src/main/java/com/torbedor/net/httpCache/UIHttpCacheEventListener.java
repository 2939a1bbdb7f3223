package com.torbedor.net.httpCache;

/**
 * Receives a cached request's answer and where it came from.
 */
public interface UIHttpCacheEventListener {
    enum From { Cache, Net }

    void onUIHttpEvent(String filePath, String key, HttpCacheResponseType type, Object data, From from);
}
