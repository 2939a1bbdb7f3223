package lit.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The reset table of the compressed section: the size of its blocks once decompressed, and where
 * each block starts in the compressed content.
 */
public class SpanTable {
    public long blockLength;
    public long uncompressedLength;
    public long compressedLength;
    public long[] blockOffsets;

    /** Reads the table of the given length at the file's position. */
    public boolean read(RandomAccessFile raf, int length) throws IOException {
        if (length < 0x28) {
            return false;
        }
        byte[] t = new byte[length];
        raf.readFully(t);
        int count = ArchiveHeader.readInt(t, 4);
        int entrySize = ArchiveHeader.readInt(t, 8);
        int tableOffset = ArchiveHeader.readInt(t, 12);
        uncompressedLength = ArchiveHeader.readLong(t, 0x10);
        compressedLength = ArchiveHeader.readLong(t, 0x18);
        blockLength = ArchiveHeader.readLong(t, 0x20);
        if (entrySize != 8 || blockLength <= 0 || count < 0 || tableOffset + 8L * count > length) {
            return false;
        }
        blockOffsets = new long[count];
        for (int i = 0; i < count; i++) {
            blockOffsets[i] = ArchiveHeader.readLong(t, tableOffset + 8 * i);
        }
        return true;
    }
}
