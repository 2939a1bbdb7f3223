package lit.reader;

import com.torbedor.iReader.tools.LOG;

import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.microsoft.chm.ChmLzxBlock;

/**
 * The LZX decoder of the compressed section, one block at a time (Tika's CHM LZX decoder does the
 * work): it keeps the last block decompressed and the decoder's state, which a reset clears.
 */
public class BlockCache {
    public byte[] buffer;
    public int windowSize;
    private int currentBlock = -1;
    private ChmLzxBlock lastBlock;

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    /** The block whose data the buffer holds; -1 for none. */
    public int getCurrentBlock() {
        return currentBlock;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /** Decoding starts anew at the block, which must be at a reset point. */
    public void reset(int block) {
        lastBlock = null;
        currentBlock = block - 1;
    }

    /** Decompresses the block that follows the last one into the buffer; false when it is broken. */
    public boolean decompress(int block, byte[] data, int blockLength) {
        try {
            lastBlock = new ChmLzxBlock(block, data, blockLength, lastBlock);
            buffer = lastBlock.getContent();
            currentBlock = block;
            return true;
        } catch (TikaException | RuntimeException e) {
            LOG.e(e);
            lastBlock = null;
            currentBlock = -1;
            return false;
        }
    }
}
