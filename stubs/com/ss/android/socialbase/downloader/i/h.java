package com.ss.android.socialbase.downloader.i;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside downloader SDK's LRU map: keeps at most maxSize entries, in access
 * order.
 */
public class h<K, V> extends LinkedHashMap<K, V> {
    public final int maxSize;

    public h() {
        this(16, 16);
    }

    public h(int initialSize, int maxSize) {
        this(initialSize, maxSize, true);
    }

    public h(int initialSize, int maxSize, boolean accessOrder) {
        super(initialSize, 0.75f, accessOrder);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
