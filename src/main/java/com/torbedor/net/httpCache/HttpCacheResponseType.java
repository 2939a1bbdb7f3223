package com.torbedor.net.httpCache;

/**
 * What a cached request answers with: text, bytes, or an error.
 */
public enum HttpCacheResponseType {
    Strings, Bytes, Error
}
