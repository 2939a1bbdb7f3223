/*
 * String-keyed store of byte arrays, the type of ImageLoaderConfig's memory bytes slot.
 */
package image.loader;

import app.image.ValueStore;

public interface ByteArrayMemoryCache extends ValueStore<String, byte[]> {
}
