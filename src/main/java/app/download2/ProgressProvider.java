/*
 * Contract that reports a byte offset for a chunk and segment index pair.
 */
package app.download2;

public interface ProgressProvider {
    public abstract long getByteOffset(int chunkIndex, int segmentIndex);
}
