/*
 * Keeps each byte array in a file named by the key's MD5, written through a ".tmp" file that is
 * then renamed into place. Each put queues a trim on the executor. Reads touch the file's
 * last-modified time, so the trim, which deletes the oldest-modified files first, drops the least
 * recently read or written entries.
 */
package diskcache;

import com.torbedor.iReader.tools.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;

import image.loader.ByteArrayDiskCache;

/**
 * The image loader's disk cache: one file a key (its MD5) in the folder; after a write, the oldest
 * files go (on the executor) while the folder holds more than its size.
 */
public class FileByteArrayCache implements ByteArrayDiskCache {
    public final File directory;
    public final long maxSize;
    public final ExecutorService executor;

    public FileByteArrayCache(File directory, long maxSize, ExecutorService executor) {
        this.directory = directory;
        this.maxSize = maxSize;
        this.executor = executor;
    }

    /**
     * The folder is made again on every lookup, so deleting it while the cache runs doesn't break
     * later writes; hashing the key lets any string name a file.
     */
    private File file(String key) {
        directory.mkdirs();
        return new File(directory, MD5.md5(key));
    }

    @Override
    public boolean tryPut(String key, byte[] data) {
        if (key == null || data == null) {
            return false;
        }
        File file = file(key);
        // Writing the temp file first means a half-written file never sits under the key's own
        // name.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException e) {
            temp.delete();
            return false;
        }
        boolean saved = temp.renameTo(file);
        // The trim runs off the caller's thread; because trim() is synchronized, queued trims run
        // one at a time.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                trim();
            }
        });
        return saved;
    }

    @Override
    public byte[] get(String key) {
        File file = key == null ? null : file(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // Touching the file here is what makes the trim treat recently read entries as new.
            file.setLastModified(System.currentTimeMillis());
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void trim() {
        trim(directory, maxSize);
    }

    /** Deletes the folder's oldest files (by last change) while it holds more than maxSize bytes. */
    public static void trim(File directory, long maxSize) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Files are removed oldest first until the total fits; for example, with maxSize 100 and
        // files of 40, 40 and 40 bytes, the oldest is deleted, leaving 80.
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
