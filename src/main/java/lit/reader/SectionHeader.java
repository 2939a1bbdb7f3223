package lit.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The directory header of a CHM archive ("ITSP"): the size and number of its listing blocks,
 * which follow it.
 */
public class SectionHeader {
    public int headerLength;
    public int blockSize;
    public int blockCount;

    /** Reads the header at the file's position and leaves it at the first listing block. */
    public boolean read(RandomAccessFile raf) throws IOException {
        long start = raf.getFilePointer();
        byte[] h = new byte[0x54];
        if (raf.read(h) < h.length || h[0] != 'I' || h[1] != 'T' || h[2] != 'S' || h[3] != 'P') {
            return false;
        }
        headerLength = ArchiveHeader.readInt(h, 8);
        blockSize = ArchiveHeader.readInt(h, 0x10);
        blockCount = ArchiveHeader.readInt(h, 0x2c);
        raf.seek(start + headerLength);
        return blockSize > 20;
    }
}
