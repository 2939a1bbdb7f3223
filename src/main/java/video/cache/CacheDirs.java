package video.cache;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * Where the video cache keeps its chunk files and each video's length.
 */
public class CacheDirs {
    /** The cache folder (made when missing), or null when it can't be had. */
    public static File getCacheDir() {
        File dir = new File(PATH.getCacheDir(), "video");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /** The file that holds the length of the video at the key, or null without a cache folder. */
    public static File getLengthFile(String key) {
        File dir = getCacheDir();
        return dir == null ? null : new File(dir, KeyHasher.hash(key) + ".length");
    }
}
