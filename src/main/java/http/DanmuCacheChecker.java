package http;

/**
 * Looks at a cached answer before the network is asked: true when it is good enough to use.
 */
public interface DanmuCacheChecker {
    boolean isCacheAvailable(String cached);
}
