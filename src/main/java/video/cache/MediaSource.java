package video.cache;

import java.io.IOException;

/**
 * Bytes of one cached chunk: read copies from the chunk's offset into the buffer's start.
 */
public interface MediaSource {
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close();
}
