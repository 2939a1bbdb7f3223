/*
 * Wraps one RandomAccessFile for a download's target. Callers seek, write, sync and close it in
 * that order.
 */
package app.download.task;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a download's bytes into its file at a given offset.
 */
public class DownloadFileWriter {
    public final RandomAccessFile file;

    public DownloadFileWriter(File target) throws IOException {
        // Mode "rw" creates the file when it is absent and keeps bytes already there.
        file = new RandomAccessFile(target, "rw");
    }

    public void seek(long offset) throws IOException {
        file.seek(offset);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        file.write(data, offset, length);
    }

    public void flushAndSync() throws IOException {
        // Syncs the file descriptor. RandomAccessFile keeps no user-space buffer, so written bytes
        // have already reached the OS.
        file.getFD().sync();
    }

    public void close() throws IOException {
        file.close();
    }
}
