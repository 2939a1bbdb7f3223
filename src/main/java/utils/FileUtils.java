package utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The preloaded videos' files: the cache file (the key's name) and the temp file it grows in.
 */
public class FileUtils {
    public static File getTempFile(String dir, String key) {
        return new File(dir, key + ".tmp");
    }

    public static File getCacheFile(String dir, String key) {
        return new File(dir, key);
    }

    /** Writes length bytes of the buffer at the position of the file (key: the video's). */
    public static void writeFile(RandomAccessFile file, byte[] buffer, int position, int length, String key) throws IOException {
        file.seek(position);
        file.write(buffer, 0, length);
    }
}
