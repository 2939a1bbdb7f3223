package lit.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file header of a CHM archive ("ITSF"): where the directory and the content of section 0
 * start, and the charset of the archive's language.
 */
public class ArchiveHeader {
    public int version;
    public int language;
    public long directoryOffset;
    public long directoryLength;
    public long dataOffset;
    public String encoding;

    /** Reads the header at the file's start; false when it is no CHM archive. */
    public boolean read(RandomAccessFile raf) throws IOException {
        raf.seek(0);
        byte[] h = new byte[0x60];
        if (raf.read(h) < 0x58 || h[0] != 'I' || h[1] != 'T' || h[2] != 'S' || h[3] != 'F') {
            return false;
        }
        version = readInt(h, 4);
        language = readInt(h, 0x14);
        directoryOffset = readLong(h, 0x48);
        directoryLength = readLong(h, 0x50);
        // version 2 has no content offset: section 0 follows the directory
        dataOffset = version >= 3 ? readLong(h, 0x58) : directoryOffset + directoryLength;
        encoding = charsetOf(language);
        return true;
    }

    static int readInt(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    static long readLong(byte[] b, int i) {
        return (readInt(b, i) & 0xffffffffL) | ((long) readInt(b, i + 4) << 32);
    }

    /** The charset of a Windows language id. */
    static String charsetOf(int lcid) {
        switch (lcid & 0x3ff) {
            case 0x04:
                return (lcid == 0x404 || lcid == 0xc04 || lcid == 0x1404) ? "Big5" : "GBK";
            case 0x11:
                return "Shift_JIS";
            case 0x12:
                return "EUC-KR";
            case 0x19:
            case 0x22:
            case 0x23:
                return "windows-1251";
            default:
                return "windows-1252";
        }
    }
}
