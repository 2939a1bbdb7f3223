package video.cache;

import com.torbedor.iReader.tools.LOG;

/**
 * The video cache's log.
 */
public class CacheLog {
    public static void log(String tag, String msg) {
        LOG.D(tag, msg);
    }
}
