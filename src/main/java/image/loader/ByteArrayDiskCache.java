/*
 * String-keyed store of byte arrays, the type of ImageLoaderConfig's disk bytes slot.
 */
package image.loader;

import app.image.ValueStore;

public interface ByteArrayDiskCache extends ValueStore<String, byte[]> {
}
