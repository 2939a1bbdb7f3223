package com.torbedor.iReader.module.proxy;

/**
 * Hands out a module's implementation of its interface. The modules it loads (the ad SDK's among
 * them) are not part of this build, so it has none to give.
 */
public class ProxyFactory {

    public static <T> T createProxy(Class<T> type) {
        return null;
    }
}
