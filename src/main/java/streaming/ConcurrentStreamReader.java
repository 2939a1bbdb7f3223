/*
 * A background thread takes chunks from the free queue, fills them from the stream and puts them
 * on the filled queue. read hands the filled chunks to the caller, who returns each through
 * recycle. Because the pool holds maxBuffers chunks, reading can run at most that far ahead. End
 * of stream or a read error ends the thread after queuing a chunk of length -1. close stops the
 * thread through the flag and an interrupt, and closes the stream.
 */
package streaming;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.download.segment.WriteChunk;

/**
 * Reads on its own thread into up to maxBuffers buffers, so that reading and writing overlap.
 */
public class ConcurrentStreamReader implements StreamReader, Runnable {
    public final InputStream inputStream;
    public final BlockingQueue<WriteChunk> free;
    public final BlockingQueue<WriteChunk> filled;
    public volatile IOException error;
    public volatile boolean closed;
    public final Thread thread;

    public ConcurrentStreamReader(InputStream inputStream, int bufferSize, int maxBuffers) {
        this.inputStream = inputStream;
        free = new ArrayBlockingQueue<>(maxBuffers);
        filled = new ArrayBlockingQueue<>(maxBuffers + 1);
        for (int i = 0; i < maxBuffers; i++) {
            free.add(new WriteChunk(bufferSize));
        }
        thread = new Thread(this, "Downloader-concurrent-read");
        thread.start();
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                WriteChunk chunk = free.take();
                try {
                    chunk.length = inputStream.read(chunk.data);
                } catch (IOException e) {
                    // The error is set before its chunk is queued, so read sees it when it takes
                    // that chunk.
                    error = e;
                    chunk.length = -1;
                }
                filled.put(chunk);
                // The -1 chunk is queued before the thread returns, so the caller still learns the
                // stream has ended.
                if (chunk.length == -1) {
                    return;
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public WriteChunk read() throws IOException {
        try {
            WriteChunk chunk = filled.take();
            // Once an error is set, any read throws it, even for chunks filled before the error.
            if (error != null) {
                throw error;
            }
            return chunk;
        } catch (InterruptedException e) {
            // An interrupt of the caller's thread is turned into an IOException.
            throw new IOException(e);
        }
    }

    @Override
    public void recycle(WriteChunk chunk) {
        free.offer(chunk);
    }

    @Override
    public void close() {
        // The flag stops the loop between reads, and the interrupt frees the thread from a wait on
        // either queue.
        closed = true;
        thread.interrupt();
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
    }
}
