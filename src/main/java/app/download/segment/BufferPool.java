package app.download.segment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A fixed number of read buffers shared by a download's segment readers; a reader waits for a
 * free one.
 */
public class BufferPool {
    public final BlockingQueue<WriteChunk> free;

    public BufferPool(int count, int size) {
        free = new ArrayBlockingQueue<>(count);
        for (int i = 0; i < count; i++) {
            free.add(new WriteChunk(size));
        }
    }

    public WriteChunk acquire() throws InterruptedException {
        WriteChunk chunk = free.take();
        chunk.length = 0;
        return chunk;
    }

    public void release(WriteChunk chunk) {
        if (chunk != null) {
            free.offer(chunk);
        }
    }
}
