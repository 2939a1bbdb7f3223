package app.download.segment;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes one segment's buffers into the download's file from the segment's start, moving the
 * segment's offset on; a buffer of length -1 ends it. Each buffer goes back to the pool.
 */
public class DownloadWriter {
    public final RandomAccessFile file;
    public final DownloadTask segment;
    public final BufferPool pool;
    public final DefaultSegmentManager manager;
    public boolean closed;

    public DownloadWriter(RandomAccessFile file, DownloadTask segment, BufferPool pool, DefaultSegmentManager manager) {
        this.file = file;
        this.segment = segment;
        this.pool = pool;
        this.manager = manager;
    }

    public void write(WriteChunk chunk) throws IOException {
        try {
            if (closed) {
                return;
            }
            if (chunk.length < 0) {
                closed = true;
                return;
            }
            synchronized (file) {
                file.seek(segment.currentOffset);
                file.write(chunk.data, 0, chunk.length);
            }
            segment.currentOffset += chunk.length;
            manager.onBytesWritten(chunk.length);
        } finally {
            pool.release(chunk);
        }
    }
}
