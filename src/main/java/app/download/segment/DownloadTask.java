package app.download.segment;

/**
 * One segment of a segment-mode download: the range [startOffset, endOffset] (endOffset -1 for
 * the rest of the file) and how far it has been read.
 */
public class DownloadTask {
    public final int index;
    public final long startOffset;
    public volatile long endOffset;
    public volatile long currentOffset;

    public DownloadTask(int index, long startOffset, long endOffset) {
        this.index = index;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.currentOffset = startOffset;
    }

    public int getIndex() {
        return index;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }
}
