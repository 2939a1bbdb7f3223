package com.torbedor.iReader.module.proxy;

/**
 * How a request may use the response cache.
 */
public class NetProxy {

    public enum CacheMode {
        /** Always asks the network; never answers from the cache. */
        NET_ONLY(0),
        /** Answers from the cache when it holds the address, else asks the network. */
        CACHE_ELSE_NET(1),
        /** Answers from the cache, then from the network as well. */
        CACHE_THEN_NET(2),
        /** Answers from the cache alone. */
        CACHE_ONLE(3);

        public final int requestType;

        CacheMode(int requestType) {
            this.requestType = requestType;
        }

        public int getRequstType() {
            return requestType;
        }
    }
}
