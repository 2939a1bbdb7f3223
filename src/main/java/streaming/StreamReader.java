package streaming;

import java.io.IOException;

import app.download.segment.WriteChunk;

/**
 * Reads a response body as buffers; each buffer goes back with recycle once written.
 */
public interface StreamReader {
    WriteChunk read() throws IOException;

    void recycle(WriteChunk chunk);

    void close();
}
