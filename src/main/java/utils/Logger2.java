/*
 * Forwards the video preloader's messages to LOG, with debug first concatenating all its parts.
 */
package utils;

import com.torbedor.iReader.tools.LOG;

/**
 * The video preloader's log; debug joins its parts.
 */
public class Logger2 {
    public static void info(String tag, String msg) {
        LOG.I(tag, msg);
    }

    public static void debug(String tag, Object... parts) {
        StringBuilder msg = new StringBuilder();
        for (Object part : parts) {
            // Parts are joined with no separator, and a null part appears as "null".
            msg.append(part);
        }
        LOG.D(tag, msg.toString());
    }
}
