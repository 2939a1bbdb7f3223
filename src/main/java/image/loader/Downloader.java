/*
 * Contract for fetching a URL for an image request, with or without caching.
 */
package image.loader;

import app.image.ImageRequest;

public interface Downloader {

    void fetch(String url, ImageRequest request);

    void fetchAndCache(String url, ImageRequest request);
}
