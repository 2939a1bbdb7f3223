package video.cache;

import com.torbedor.iReader.tools.MD5;

/**
 * A video's key (its address) as a file name.
 */
public class KeyHasher {
    public static String hash(String key) {
        return MD5.md5(key);
    }
}
