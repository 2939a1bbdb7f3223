package lit.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The rest of a listing block's header after its "PMGL" signature: the free space at the block's
 * end and the neighbouring blocks.
 */
public class BlockHeader {
    public int freeSpace;
    public int prevBlock;
    public int nextBlock;

    public boolean read(RandomAccessFile raf) throws IOException {
        byte[] h = new byte[16];
        if (raf.read(h) < h.length) {
            return false;
        }
        freeSpace = ArchiveHeader.readInt(h, 0);
        prevBlock = ArchiveHeader.readInt(h, 8);
        nextBlock = ArchiveHeader.readInt(h, 12);
        return freeSpace >= 0;
    }
}
