package common;

/**
 * String checks.
 */
public class StringUtil {

    public static boolean isEmpty(java.util.List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The value URL-encoded (UTF-8); empty for null. */
    public static String encodeParam(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /** An id that names nothing: empty, blank or "null" (comicui). */
    public static boolean isInvalid(String s) {
        return isBlank(s) || "null".equalsIgnoreCase(s.trim());
    }

    /** A title as shown: without surrounding white space, at most 20 characters with "…" (comicui). */
    public static String formatTitle(String title) {
        if (title == null) {
            return "";
        }
        String t = title.trim();
        return t.length() > 20 ? t.substring(0, 20) + "\u2026" : t;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }
}
