package video.cache;

import java.io.File;

/**
 * File helpers of the video cache, over path strings (a null path is no file).
 */
public class FileUtils {
    public static boolean exists(String path) {
        return path != null && new File(path).isFile();
    }

    public static long length(String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
