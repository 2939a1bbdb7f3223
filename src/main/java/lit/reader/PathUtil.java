package lit.reader;

/**
 * Small helpers of the CHM reader: little-endian numbers and parent paths.
 */
public final class PathUtil {

    /** The unsigned 16-bit little-endian number at idx. */
    public static int readShort(byte[] buf, int idx) {
        return (buf[idx] & 0xff) | ((buf[idx + 1] & 0xff) << 8);
    }

    /** The path up to its last '/' (a trailing one aside); "" when it has none. */
    public static String getParent(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int idx = p.lastIndexOf('/');
        return idx < 0 ? "" : p.substring(0, idx);
    }
}
