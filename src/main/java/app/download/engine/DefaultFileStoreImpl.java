/*
 * Answers every chunk and segment index with offset 0, ignoring both arguments.
 */
package app.download.engine;

import app.download2.ProgressProvider;

/**
 * Default retry delay: none.
 */
public class DefaultFileStoreImpl implements ProgressProvider {
    @Override
    public long getByteOffset(int chunkIndex, int segmentIndex) {
        return 0;
    }
}
