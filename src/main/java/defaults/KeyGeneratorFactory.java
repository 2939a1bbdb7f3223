package defaults;

import app.image.ImageRequest;
import image.loader.KeyGenerator;

/**
 * The image loader's cache keys: the address (or key) with the requested size and format.
 */
public class KeyGeneratorFactory {
    public static KeyGenerator create() {
        return new KeyGenerator() {
            @Override
            public String generateKey(ImageRequest request) {
                return generateAlternateKey(request) + "#W" + request.getWidth() + "#H" + request.getHeight()
                        + "#S" + request.getScaleType() + "#C" + request.getBitmapConfig();
            }

            @Override
            public String generateAlternateKey(ImageRequest request) {
                return request.getUrl() != null ? request.getUrl() : request.getKey();
            }
        };
    }
}
