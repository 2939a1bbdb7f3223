package util;

import com.torbedor.iReader.tools.MD5;

/**
 * MD5 in lower-case hex, as device ids are sent and cache files named; empty text stays empty.
 */
public class HashUtil {

    public static String hash(String text) {
        return text == null || text.isEmpty() ? "" : MD5.md5(text);
    }
}
