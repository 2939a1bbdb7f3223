/*
 * Turns an image request into a primary and an alternate key string.
 */
package image.loader;

import app.image.ImageRequest;

/**
 * 用来对请求进行hash处理生成key
 */
public interface KeyGenerator {

    String generateKey(ImageRequest request);

    String generateAlternateKey(ImageRequest request);
}
