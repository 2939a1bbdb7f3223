package util;

import java.security.MessageDigest;

/**
 * MD5 in lower-case hex, as device ids are sent and cache files named; empty text stays empty.
 */
public class HashUtil {

    public static String hash(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
