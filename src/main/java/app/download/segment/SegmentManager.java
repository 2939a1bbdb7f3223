/*
 * Callbacks between a segment-mode download and its readers: a reader gets its segment ranges
 * through nextSegment and a writer for each through openWriter, and reports connection, read start
 * and how each segment ends. Other files use the outcome callbacks and the writer, not this
 * interface itself.
 */
package app.download.segment;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.i;

import java.io.IOException;

import app.download.task.ChunkConnectionHolder;

/**
 * Hands a segment-mode download's segments to its readers and hears how each read goes.
 */
public interface SegmentManager {
    void onReaderStarted(SegmentReader reader);

    DownloadTask nextSegment(SegmentReader reader, UrlRecord urlRecord);

    void onConnected(SegmentReader reader, DownloadTask segment, UrlRecord urlRecord, ChunkConnectionHolder holder) throws BaseException, i;

    void onReadStart(SegmentReader reader, DownloadTask segment);

    /**
     * The returned writer writes from the segment's currentOffset and moves that offset on, so a
     * segment's progress is kept in the DownloadTask itself.
     */
    DownloadWriter openWriter(SegmentReader reader, DownloadTask segment) throws BaseException, IOException;

    void onSegmentCompleted(SegmentReader reader, DownloadTask segment);

    void onSegmentAborted(SegmentReader reader, DownloadTask segment);

    void onSegmentFailed(SegmentReader reader, UrlRecord urlRecord, DownloadTask segment, BaseException e, int retry, int retryCount);

    void onSegmentError(SegmentReader reader, UrlRecord urlRecord, DownloadTask segment, BaseException e);

    void onReaderStopped(SegmentReader reader);
}
