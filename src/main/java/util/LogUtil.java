package util;

import com.torbedor.iReader.tools.LOG;

/**
 * The quick-app router's log.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        LOG.I(tag, msg);
    }
}
