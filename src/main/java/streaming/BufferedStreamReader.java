/*
 * Each read refills the same WriteChunk on the calling thread, so the caller must write the chunk
 * out before reading again.
 */
package streaming;

import java.io.IOException;
import java.io.InputStream;

import app.download.segment.WriteChunk;

/**
 * Reads on the caller's thread into one reused buffer.
 */
public class BufferedStreamReader implements StreamReader {
    public final InputStream inputStream;
    public final WriteChunk chunk;

    public BufferedStreamReader(InputStream inputStream, int bufferSize) {
        this.inputStream = inputStream;
        this.chunk = new WriteChunk(bufferSize);
    }

    @Override
    public WriteChunk read() throws IOException {
        // length takes read's byte count, which is -1 at the end of the stream.
        chunk.length = inputStream.read(chunk.data);
        return chunk;
    }

    /**
     * Does nothing, since the single chunk is always reused.
     */
    @Override
    public void recycle(WriteChunk chunk) {
    }

    @Override
    public void close() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
    }
}
