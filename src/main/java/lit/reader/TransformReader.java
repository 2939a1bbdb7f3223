package lit.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The control data of the LZX compression: its window size and how many blocks lie between two
 * resets of the decoder.
 */
public class TransformReader {
    /** Blocks (of 0x8000 bytes) from one reset to the next. */
    public int resetInterval;
    public int windowSize;

    public boolean read(RandomAccessFile raf) throws IOException {
        byte[] c = new byte[24];
        raf.readFully(c);
        if (c[4] != 'L' || c[5] != 'Z' || c[6] != 'X' || c[7] != 'C') {
            return false;
        }
        int version = ArchiveHeader.readInt(c, 8);
        resetInterval = ArchiveHeader.readInt(c, 12);
        windowSize = ArchiveHeader.readInt(c, 16);
        // version 2 counts in units of 0x8000 bytes, version 1 in bytes
        if (version == 2) {
            windowSize *= 0x8000;
        } else {
            resetInterval /= 0x8000;
        }
        return resetInterval > 0 && windowSize > 0;
    }

    public int getWindowSize() {
        return windowSize;
    }
}
