package lit.reader;

import java.nio.charset.StandardCharsets;

/**
 * One entry of a CHM archive's directory: its path, its section (0 stored, 1 compressed), and
 * where its data lies in that section.
 */
public class ChmResource {
    public String path;
    public int section;
    public long offset;
    public int length;
    /** The entry's size as served: its length. */
    public int size;

    /**
     * Reads the entry that starts at offset in a listing block and returns the offset after it.
     * Paths are UTF-8 in the format, whatever the archive's charset.
     */
    public int parse(byte[] buf, int offset, String encoding) {
        int[] pos = {offset};
        int nameLength = (int) readEncInt(buf, pos);
        path = new String(buf, pos[0], nameLength, StandardCharsets.UTF_8);
        pos[0] += nameLength;
        section = (int) readEncInt(buf, pos);
        this.offset = readEncInt(buf, pos);
        length = (int) readEncInt(buf, pos);
        size = length;
        return pos[0];
    }

    /** A variable-length number: 7 bits a byte, the high bit set on all but the last. */
    private static long readEncInt(byte[] buf, int[] pos) {
        long value = 0;
        byte b;
        do {
            b = buf[pos[0]++];
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    public boolean isDirectory() {
        return path.endsWith("/");
    }

    public boolean isFile() {
        return !isDirectory();
    }

    /** The archive's own entries ("::" data spaces, "#" and "$" system files). */
    public boolean isSpecial() {
        return path.startsWith("::") || path.startsWith("/#") || path.startsWith("/$");
    }

    /** A page of the book. */
    public boolean isChapter() {
        String p = path.toLowerCase();
        return !isSpecial() && (p.endsWith(".htm") || p.endsWith(".html"));
    }

    /** The table of contents. */
    public boolean isRoot() {
        return !isSpecial() && path.toLowerCase().endsWith(".hhc");
    }

    /** Whether the entry is the given path; case does not count, nor a leading '/'. */
    public boolean matches(String pathname) {
        if (pathname == null) {
            return false;
        }
        String p = pathname.startsWith("/") || path.startsWith("::") ? pathname : "/" + pathname;
        return path.equalsIgnoreCase(p);
    }

    /** The last part of the path. */
    public String getName() {
        String p = isDirectory() ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
