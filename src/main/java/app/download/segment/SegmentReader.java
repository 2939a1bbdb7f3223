/*
 * Downloads byte ranges of one file on a worker thread: run asks the segment manager for segments
 * one at a time, opens a ranged connection for each through the current host record, and streams
 * the body in pooled chunks into a writer the manager opens. Other threads steer a running reader
 * through shared volatile fields: updateEndOffset shrinks the range, while reconnect and close set
 * flags, close the connection and interrupt or cancel the thread. The read loop checks
 * segmentUpdatePending before each chunk. Progress is derived from curReadOffset and
 * segmentStartOffset under the segment manager's lock. Failures use a per-host retry budget and a
 * single https-to-http fallback before the manager is told the segment errored.
 */
package app.download.segment;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.f;
import com.ss.android.socialbase.downloader.exception.i;
import com.ss.android.socialbase.downloader.f.j;
import com.ss.android.socialbase.downloader.f.p;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.c;

import app.download.log.DownloadLogger;
import app.download.monitor.DownloadMonitor;
import app.download.task.ChunkConnectionHolder;
import app.download2.DownloadComponentManager;
import app.network.download.AbstractResponseCallback;
import app.network.download.StreamConnection;
import app.settings.DownloadSettings;
import download.util.DownloadUtils;
import download.util.RangeReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SegmentReader implements Runnable {

    public final DownloadInfo downloadInfo;
    public final SegmentManager segmentManager;
    public final BufferPool bufferPool;

    /**
     * Counts exceptions of type j caught in run; the check comes before the increment, so the
     * reader stops on the 51st one.
     */
    public int applyFailCount;

    public UrlRecord hostInfo;
    public final int threadIndex;
    public boolean stopped;
    public boolean suspended;
    public Future downloadFuture;
    public int curRetryCount;
    public int retryCount;
    public Thread workerThread;

    /**
     * Set only while a segment is being processed and null between segments.
     */
    public volatile DownloadTask currentSegment;
    public StreamConnection chunkConnection;
    public ChunkConnectionHolder chunkConnectionHolder;
    public volatile boolean closed;
    public volatile boolean reconnecting;
    /**
     * Bytes folded in by flushProgress; getDownloadedBytes adds the bytes of the segment still
     * being read.
     */
    public volatile long downloadedBytes;
    public long segmentStartOffset;
    /**
     * A value of 0 or below means the range is open-ended; only a positive end is checked against
     * the start.
     */
    public volatile long segmentEndOffset = 0;
    public long lastStartTime;
    public volatile long segmentStartTime;
    public volatile long connectEndTime;
    public volatile long readStartTime;
    public volatile long readEndTime;
    /**
     * Polled by the read loop before each chunk; set by updateEndOffset, reconnect and close.
     */
    public volatile boolean segmentUpdatePending;
    /**
     * When set, the next failure in downloadSegment throws j(5) to run instead of reconnecting to
     * the same segment.
     */
    public volatile boolean forceReconnect;
    /**
     * 0 means no pending change; takeNewEndOffset consumes it.
     */
    public volatile long segmentNewEndOffset;
    /**
     * -1 means nothing to report; otherwise it is the absolute offset one past the last byte
     * handed to the writer.
     */
    public volatile long curReadOffset = -1;
    public RangeReader rangeReader;
    /**
     * changeHostInfo allows at most 30 switches over the reader's life.
     */
    public int switchCount;
    public final DownloadSettings statsMonitor;
    public String url;
    public boolean httpFallback;
    public BaseException lastException;
    public String ip;
    public String hostRealIp;
    public final List<DownloadTask> completedSegments = new ArrayList<>();

    public SegmentReader(DownloadInfo downloadInfo, DefaultSegmentManager segmentManager, BufferPool bufferPool, UrlRecord hostInfo, int index) {
        this.downloadInfo = downloadInfo;
        this.segmentManager = segmentManager;
        this.bufferPool = bufferPool;
        this.statsMonitor = DownloadSettings.get(downloadInfo.o00Ooo());
        this.hostInfo = hostInfo;
        this.threadIndex = index;
    }

    @Override
    public void run() {
        // 10 is Android's background thread priority.
        Process.setThreadPriority(10);
        try {
            workerThread = Thread.currentThread();
            segmentManager.onReaderStarted(this);
            hostInfo.addAttempt(this);
            // The loop ends when the manager has no segment left, a segment fails for good, or too
            // many j exceptions occur.
            while (true) {
                DownloadTask nextSegment = segmentManager.nextSegment(this, hostInfo);
                if (nextSegment == null) {
                    DownloadLogger.info("SegmentReader", "no more segment, thread_index = " + threadIndex);
                    break;
                }
                this.currentSegment = nextSegment;
                try {
                    if (downloadSegment(nextSegment)) {
                        completedSegments.add(nextSegment);
                    } else {
                        if (!this.closed) {
                            DownloadLogger.debug("SegmentReader", "download segment failed, segment = " + nextSegment + ", thread_index = " + threadIndex + ", failedException = " + this.lastException);
                        }
                        // a segment that could not be downloaded stops this reader
                        break;
                    }
                } catch (j segmentApplyException) {
                    DownloadLogger.debug("SegmentReader", "run: SegmentApplyException, e = " + segmentApplyException);
                    if (this.applyFailCount >= 50) {
                        DownloadLogger.debug("SegmentReader", "segment apply failed " + this.applyFailCount + "times, thread_index = " + threadIndex);
                        break;
                    }
                    this.applyFailCount++;
                } finally {
                    // Runs after success as well, so onSegmentAborted is called for every segment
                    // taken, whether or not it completed.
                    this.currentSegment = null;
                    segmentManager.onSegmentAborted(this, nextSegment);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Detaches from the host record and informs the manager even after an unexpected
            // error; errors here are swallowed so workerThread is still cleared.
            try {
                this.hostInfo.removeAttempt(this);
                segmentManager.onReaderStopped(this);
            } catch (Throwable ignored) {
            }
            this.workerThread = null;
        }
    }

    /**
     * Repeats connect and read until the segment is fully read (true), the reader is closed or out
     * of retries (false), or a j exception propagates. A reconnect request simply loops again,
     * except when forced, in which case it surfaces as j(5). Any other failure is converted to a
     * BaseException and judged by handleDownloadFailed.
     */
    private boolean downloadSegment(DownloadTask segment) throws BaseException {
        // Each segment starts with a fresh retry budget and without the http fallback.
        resetFallbackAndRetries();
        while (true) {
            try {
                connectAndDownload(segment);
                readSegmentData(segment);
                resetSegmentState();
                return true;
            } catch (j segmentApplyException) {
                this.lastException = segmentApplyException;
                resetSegmentState();
                throw segmentApplyException;
            } catch (Throwable th) {
                try {
                    DownloadLogger.debug("SegmentReader", "download: e = " + th + ", threadIndex = " + this.threadIndex + ", reconnect = " + this.reconnecting + ", closed = " + this.closed);
                    if (this.closed) {
                        resetSegmentState();
                        return false;
                    }
                    if (this.reconnecting) {
                        this.reconnecting = false;
                        try {
                            // Clears the interrupt flag set by reconnect, so the next connect and
                            // read are not aborted by it.
                            Thread.interrupted();
                        } catch (Throwable e2) {
                            e2.printStackTrace();
                        }
                        if (this.forceReconnect) {
                            this.forceReconnect = false;
                            throw new j(5, "download");
                        }
                    } else {
                        th.printStackTrace();
                        BaseException baseExc = null;
                        if (th instanceof BaseException) {
                            baseExc = (BaseException) th;
                        } else {
                            try {
                                DownloadUtils.rethrowAsBaseException(th, "download");
                            } catch (BaseException converted) {
                                baseExc = converted;
                            }
                        }
                        // baseExc stays null only if rethrowAsBaseException returns without
                        // throwing; the segment is then given up.
                        if (baseExc == null || !handleDownloadFailed(segment, baseExc)) {
                            resetSegmentState();
                            return false;
                        }
                    }
                    // The connection is closed before the loop reconnects.
                    resetSegmentState();
                } catch (Throwable th2) {
                    resetSegmentState();
                    throw th2;
                }
            }
        }
    }

    /**
     * Only connects; the body is read afterwards by readSegmentData. The host's failed mark is
     * cleared once the manager has been told of the connection.
     */
    private void connectAndDownload(DownloadTask segment) throws BaseException, i {
        createConnection(segment);
        this.segmentManager.onConnected(this, segment, this.hostInfo, this.chunkConnectionHolder);
        this.hostInfo.clearFailed();
    }

    private void createConnection(DownloadTask segment) throws BaseException {
        try {
            long startTime = System.currentTimeMillis();
            // connectEndTime is 0 while connecting and is set in the finally block whatever the
            // outcome.
            this.connectEndTime = 0L;
            this.segmentStartTime = startTime;
            this.segmentStartOffset = segment.getStartOffset();
            this.segmentEndOffset = segment.getEndOffset();
            // Only a bounded end is checked; for example, start 100 and end 50 throws j(6).
            if (this.segmentEndOffset > 0 && this.segmentStartOffset > this.segmentEndOffset) {
                throw new j(6, "createConn, " + segment);
            }
            // A new RangeReader for each connection, so readRange and markProgress refer to the
            // current attempt.
            this.rangeReader = new RangeReader();
            List<c> headers = DownloadUtils.buildRangeHeaders(downloadInfo.OooooO0(), downloadInfo.o000(), this.segmentStartOffset, this.segmentEndOffset);
            headers.add(new c("Segment-Index", String.valueOf(segment.getIndex())));
            headers.add(new c("Thread-Index", String.valueOf(this.threadIndex)));
            DownloadUtils.addCommonHeaders(headers, this.downloadInfo);
            DownloadUtils.addDownloadHeaders(headers, this.downloadInfo);
            String url = this.hostInfo.url;
            if (this.httpFallback && !TextUtils.isEmpty(url) && url.startsWith("https")) {
                url = url.replaceFirst("https", "http");
            }
            String ip = this.hostInfo.ip;
            DownloadLogger.info("SegmentReader", "createConnectionBegin: url = " + url + ", ip = " + ip + ", segment = " + segment + ", threadIndex = " + this.threadIndex);
            this.url = url;
            this.ip = ip;
            // Connect monitoring is requested only when more than 3000 ms have passed since the
            // previous attempt started and "monitor_download_connect" is positive. For example, a
            // previous start at 10000 and now 12500 gives 2500, so it is off.
            StreamConnection newConn = DownloadComponentManager.downloadWithHost(downloadInfo.oooo00o(), downloadInfo.o0ooOOo(), url, ip, headers, 0, startTime - this.lastStartTime > 3000 && this.statsMonitor.getIntOr("monitor_download_connect") > 0, this.downloadInfo);
            if (newConn == null) {
                throw new BaseException(1022, new IOException("download can't continue, chunk connection is null"));
            }
            this.chunkConnection = newConn;
            this.chunkConnectionHolder = new ChunkConnectionHolder(url, newConn);
            // The connection is stored before this check, so a close() that comes later can close
            // it, and one that came during the connect is caught here.
            if (this.closed) {
                throw new p("createConn");
            }
            if (newConn instanceof AbstractResponseCallback) {
                this.hostRealIp = ((AbstractResponseCallback) newConn).getTag();
            }
        } catch (BaseException throwable) {
            throw throwable;
        } catch (Throwable th) {
            DownloadUtils.rethrowAsBaseException(th, "createConn");
        } finally {
            this.connectEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Reads a probe chunk, opens the writer, then loops reading chunks and clipping the last one
     * so no byte past segEndOffset is written. Each chunk handed to the writer becomes the
     * writer's. The finally block sends an end marker (length -1) if the writer is still open,
     * releases any chunk not handed over, and always calls onSegmentCompleted.
     */
    private void readSegmentData(DownloadTask segment) throws BaseException {
        int chunkLen;
        BufferPool defaultBufferPool = this.bufferPool;
        this.readStartTime = System.currentTimeMillis();
        long segStartOffset = segment.getStartOffset();
        long readOffset = segStartOffset;
        long segEndOffset = 0;
        // chunk not yet handed to the writer; null once the writer owns it
        WriteChunk tail = null;
        InputStream input = null;
        DownloadWriter fileWriter = null;
        try {
            input = this.chunkConnection.getInputStream();
            if (input == null) {
                throw new BaseException(1042, new IOException("inputStream is null"));
            }
            long contentLength = this.chunkConnectionHolder.getContentLength();
            // Zero is rejected, but a negative (unknown) length is allowed and makes the range
            // open-ended below.
            if (contentLength == 0) {
                throw new f(1004, "the content-length is 0, contentLength = " + contentLength);
            }
            // The probe read comes before onReadStart and openWriter, so a connection that yields
            // no data never opens a writer.
            tail = readProbeChunk(defaultBufferPool, input);
            if (this.closed || this.reconnecting) {
                throw new p("probe");
            }
            this.segmentManager.onReadStart(this, segment);
            fileWriter = this.segmentManager.openWriter(this, segment);
            long readEnd = segment.getEndOffset();
            // For an open-ended segment, the end comes from the content length. For example, start
            // 1000 and length 500 give readEnd 1499; an unknown length gives Long.MAX_VALUE.
            if (readEnd <= 0) {
                readEnd = contentLength > 0 ? (segStartOffset + contentLength) - 1 : Long.MAX_VALUE;
            }
            long availableEnd = 0;
            segEndOffset = readEnd;
            int readLen;
            readLen = tail.length;
            readOffset = segStartOffset + readLen;
            // readOffset is exclusive and segEndOffset inclusive. For example, range [0, 99] with
            // a 150-byte probe gives readOffset 150 and adjusted length 150 - (150 - 100) = 100,
            // so readOffset becomes 100.
            if (readOffset > segEndOffset && readOffset > segEndOffset + 1) {
                int adjustedReadLen = (int) (readLen - (readOffset - (segEndOffset + 1)));
                if (adjustedReadLen > 0 && adjustedReadLen < readLen) {
                    tail.length = adjustedReadLen;
                    readOffset = segEndOffset + 1;
                }
            }
            // Published before the write, so progress readers count bytes as soon as they are
            // handed to the writer.
            this.curReadOffset = readOffset;
            fileWriter.write(tail);
            tail = null;
            // the probe chunk may already reach past the end of the segment
            if (readOffset <= segEndOffset) {
                while (true) {
                    // Flags are checked under this object's lock, the same lock reconnect and
                    // close use to set them.
                    if (this.segmentUpdatePending) {
                        synchronized (this) {
                            this.segmentUpdatePending = false;
                            if (this.closed || this.reconnecting) {
                                throw new p("loopAndRead");
                            }
                        }
                        // If the new end is already behind readOffset, reading stops and the
                        // offset is pulled back. For example, readOffset 600 with new end 499
                        // gives availableEnd 500, 100 redundant bytes, and curReadOffset 500.
                        synchronized (this.segmentManager) {
                            if (this.segmentNewEndOffset != 0) {
                                DownloadLogger.info("SegmentReader", "loopAndRead:  change readEnd = " + segEndOffset + ", segmentNewEndOffset = " + this.segmentNewEndOffset + ", segment = " + segment);
                                segEndOffset = takeNewEndOffset();
                                if (readOffset > segEndOffset) {
                                    availableEnd = segEndOffset + 1;
                                    long overflow = readOffset - availableEnd;
                                    if (overflow > 0) {
                                        DownloadLogger.debug("SegmentReader", "loopAndRead: redundant = " + overflow);
                                    }
                                    this.curReadOffset = availableEnd;
                                    readOffset = availableEnd;
                                    break;
                                }
                            }
                        }
                    }
                    // A blocking read; closeConnection and the interrupt from reconnect or close
                    // make it fail, which leaves through the catch blocks.
                    tail = defaultBufferPool.acquire();
                    chunkLen = input.read(tail.data);
                    tail.length = chunkLen;
                    // The -1 chunk is passed on, and fileWriter is nulled so the finally block
                    // does not send a second end marker.
                    if (chunkLen == -1) {
                        // the end-of-stream chunk also closes the writer
                        fileWriter.write(tail);
                        tail = null;
                        fileWriter = null;
                        break;
                    }
                    readOffset += chunkLen;
                    // Same clipping as for the probe chunk, applied to the chunk that crosses the
                    // end.
                    if (readOffset > segEndOffset) {
                        if (readOffset > segEndOffset + 1) {
                            int adjustedChunkLen = (int) (chunkLen - (readOffset - (segEndOffset + 1)));
                            if (adjustedChunkLen > 0 && adjustedChunkLen < chunkLen) {
                                tail.length = adjustedChunkLen;
                                readOffset = segEndOffset + 1;
                            }
                        }
                        this.curReadOffset = readOffset;
                        fileWriter.write(tail);
                        tail = null;
                        long downloaded = readOffset - segStartOffset;
                        DownloadLogger.info("SegmentReader", "loopAndRead: bytesRead = " + downloaded + ", url = " + this.hostInfo.url);
                        break;
                    }
                    this.curReadOffset = readOffset;
                    fileWriter.write(tail);
                    tail = null;
                }
            }
            // A bounded end that was not reached is error 1051. For example, range [0, 99] with
            // the stream ending at offset 80 throws, while a clipped read ending at 100 passes.
            if (!(segEndOffset <= 0 || segEndOffset == Long.MAX_VALUE || readOffset > segEndOffset)) {
                throw new BaseException(1051, String.format("range[%d, %d] , but readCurrent[%d] , readStart[%d]", Long.valueOf(segStartOffset), Long.valueOf(segEndOffset), Long.valueOf(readOffset), Long.valueOf(segStartOffset)));
            }
        } catch (BaseException throwable) {
            lastException = throwable;
            throw throwable;
        } catch (Throwable t) {
            DownloadLogger.debug("SegmentReader", "loopAndRead: " + t + ",stack = " + Log.getStackTraceString(t));
            t.printStackTrace();
            try {
                DownloadUtils.rethrowAsBaseException(t, "loopAndRead");
            } catch (BaseException e) {
                lastException = e;
                throw e;
            }
        } finally {
            // Cleanup order: close the stream, end the writer, release any leftover chunk, record
            // the read time, report the chunk only if bytes were read, then notify the manager.
            DownloadUtils.closeQuietly(input);
            if (fileWriter != null) {
                try {
                    if (tail == null) {
                        // If the last chunk was already handed over, a fresh one carries the
                        // marker; errors are swallowed so cleanup continues.
                        tail = defaultBufferPool.acquire();
                    }
                    tail.length = -1;
                    fileWriter.write(tail);
                    tail = null;
                } catch (Throwable ignored) {
                }
            }
            if (tail != null) {
                defaultBufferPool.release(tail);
            }
            this.readEndTime = System.currentTimeMillis();
            if (readOffset > segStartOffset) {
                // The abort flag passed is closed or reconnecting; the duration is converted from
                // milliseconds to nanoseconds.
                DownloadMonitor.notifyChunkDone(this.statsMonitor, this.downloadInfo, this.url, this.ip, this.hostRealIp, this.closed || this.reconnecting, this.chunkConnection, this.lastException, readOffset - segStartOffset, TimeUnit.MILLISECONDS.toNanos(this.readEndTime - this.readStartTime));
            }
            this.segmentManager.onSegmentCompleted(this, segment);
        }
    }

    /**
     * If read throws, len is still -1, so the finally block returns the chunk to the pool as it
     * does at end of stream.
     */
    private WriteChunk readProbeChunk(BufferPool bufferPool, InputStream input) throws InterruptedException, BaseException, IOException {
        WriteChunk chunk = bufferPool.acquire();
        int len = -1;
        try {
            len = input.read(chunk.data);
            if (len == -1) {
                throw new BaseException(1073, "probe");
            }
            chunk.length = len;
            return chunk;
        } finally {
            if (len == -1) {
                bufferPool.release(chunk);
            }
        }
    }

    /**
     * Called under the manager's lock; consumes the pending value, and a non-positive one means
     * read to the end of the stream.
     */
    private long takeNewEndOffset() {
        long newEndOffset = this.segmentNewEndOffset;
        this.segmentNewEndOffset = 0L;
        return newEndOffset <= 0 ? Long.MAX_VALUE : newEndOffset;
    }

    /**
     * Records the error, marks the host failed and reports the attempt before deciding. With
     * retryCount 2, the first two failures retry, and the third tries the http fallback and
     * otherwise reports onSegmentError.
     */
    private boolean handleDownloadFailed(DownloadTask segment, BaseException exception) {
        DownloadLogger.debug("SegmentReader", "handleDownloadFailed:  e = " + exception + ", curRetryCount = " + this.curRetryCount + ", retryCount = " + this.retryCount);
        this.lastException = exception;
        this.hostInfo.markFailed();
        this.segmentManager.onSegmentFailed(this, this.hostInfo, segment, exception, this.curRetryCount, this.retryCount);
        if (this.curRetryCount < this.retryCount) {
            this.curRetryCount++;
            return true;
        }
        if (tryHttpFallback(exception)) {
            return true;
        }
        this.segmentManager.onSegmentError(this, this.hostInfo, segment, exception);
        return false;
    }

    /**
     * Falls back only for recoverable errors on an https URL, only when downloadInfo.o000o0O0() is
     * true, and only once per segment. The reset gives the http URL a full retry budget.
     */
    private boolean tryHttpFallback(BaseException e) {
        if (!DownloadUtils.isRecoverableError(e)) {
            return false;
        }
        String url = this.hostInfo.url;
        if (!TextUtils.isEmpty(url) && url.startsWith("https")) {
            if (!this.downloadInfo.o000o0O0()) {
                return false;
            }
            if (this.httpFallback) {
                return false;
            }
            this.httpFallback = true;
            resetRetryCounts();
            return true;
        }
        return false;
    }

    /**
     * Can be called from other threads by reconnect and close; the field is not cleared, and
     * errors are swallowed.
     */
    private void closeConnection() {
        StreamConnection connection = this.chunkConnection;
        if (connection != null) {
            try {
                DownloadLogger.info("SegmentReader", "closeConnection: thread = " + this.threadIndex);
                connection.close();
                connection.disconnect();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Keeps this attempt's start in lastStartTime for the 3000 ms check in createConnection; -1
     * marks the timings idle.
     */
    private void resetSegmentState() {
        this.lastStartTime = this.segmentStartTime;
        this.segmentStartTime = -1L;
        this.connectEndTime = -1L;
        this.readStartTime = -1L;
        this.readEndTime = -1L;
        closeConnection();
    }

    private void resetFallbackAndRetries() {
        this.httpFallback = false;
        resetRetryCounts();
    }

    /**
     * The budget depends on whether the host record is the main URL, with each read from its own
     * downloadInfo getter.
     */
    private void resetRetryCounts() {
        if (this.hostInfo.mainUrl) {
            this.retryCount = this.downloadInfo.o0000();
        } else {
            this.retryCount = this.downloadInfo.OooOooO();
        }
        this.curRetryCount = 0;
    }

    /**
     * Returns -1 before any connection has created a RangeReader.
     */
    public long readRange(long rangeStart, long rangeEnd) {
        RangeReader reader = this.rangeReader;
        if (reader == null) {
            return -1L;
        }
        return reader.read(rangeStart, rangeEnd);
    }

    /**
     * Moves the current segment's read bytes into downloadedBytes and the host's total, then sets
     * curReadOffset to -1 so getReadBytes returns 0 and those bytes are not counted twice.
     */
    public void flushProgress() {
        UrlRecord urlRecord = this.hostInfo;
        try {
            synchronized (this.segmentManager) {
                long readBytes = getReadBytes();
                if (readBytes > 0) {
                    this.downloadedBytes += readBytes;
                    urlRecord.addBytes(readBytes);
                }
                this.curReadOffset = -1;
            }
        } catch (Throwable th) {
        }
    }

    public void setDownloadFuture(Future future) {
        this.downloadFuture = future;
    }

    /**
     * Only shrinks a bounded range, or sets any end on an open-ended one. With a current end of
     * 999, 499 is accepted while 1500 and 0 are rejected. The range itself changes only when the
     * read loop applies the value.
     */
    public boolean updateEndOffset(long newEndOffset) {
        long curEndOffset = this.segmentEndOffset;
        if (newEndOffset <= 0 && curEndOffset > 0) {
            return false;
        }
        if (newEndOffset > curEndOffset && curEndOffset > 0) {
            return false;
        }
        this.segmentNewEndOffset = newEndOffset;
        this.segmentUpdatePending = true;
        return true;
    }

    /**
     * Flags are set together under this lock; closing the connection and interrupting the thread
     * unblocks a pending read. With resetOffset true, the next failure becomes j(5) rather than a
     * plain reconnect.
     */
    public void reconnect(boolean resetOffset) {
        DownloadLogger.info("SegmentReader", "reconnect: threadIndex = " + this.threadIndex);
        synchronized (this) {
            this.forceReconnect = resetOffset;
            this.reconnecting = true;
            this.segmentUpdatePending = true;
        }
        closeConnection();
        Thread thread = this.workerThread;
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Moves this reader's attempt registration to the new record and resets the retry budget, but
     * leaves the http fallback state unchanged.
     */
    public boolean changeHostInfo(UrlRecord urlRecord) {
        if (this.switchCount >= 30) {
            return false;
        }
        this.switchCount++;
        UrlRecord previous = this.hostInfo;
        if (previous != null) {
            previous.removeAttempt(this);
        }
        urlRecord.addAttempt(this);
        this.hostInfo = urlRecord;
        resetRetryCounts();
        return true;
    }

    /**
     * Only marks progress once a read offset has been published and a RangeReader exists.
     */
    public void markProgress(long readEnd) {
        long curOffset = this.curReadOffset;
        RangeReader reader = this.rangeReader;
        if (curOffset >= 0 && reader != null) {
            reader.mark(curOffset, readEnd);
        }
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public long getCurReadOffset() {
        return this.curReadOffset;
    }

    /**
     * A reconnect that retries the same segment instead of raising j(5).
     */
    public void reconnectSilently() {
        reconnect(false);
    }

    public long getSegmentStartOffset() {
        return this.segmentStartOffset;
    }

    public long getDownloadedBytes() {
        long downloaded;
        synchronized (this.segmentManager) {
            downloaded = this.downloadedBytes + getReadBytes();
        }
        return downloaded;
    }

    /**
     * Returns 0 when no offset is published (-1) or the start is negative. For example, start 1000
     * and current 1600 give 600.
     */
    public long getReadBytes() {
        synchronized (this.segmentManager) {
            long currentOffset = this.curReadOffset;
            long startOffset = this.segmentStartOffset;
            if (startOffset < 0 || currentOffset <= startOffset) {
                return 0L;
            }
            return currentOffset - startOffset;
        }
    }

    /**
     * Sets the flags under the same lock as reconnect, closes the connection, then cancels the
     * future with interruption. The field is cleared first, so a repeated close does not cancel
     * again.
     */
    public void close() {
        DownloadLogger.info("SegmentReader", "close: threadIndex = " + this.threadIndex);
        synchronized (this) {
            this.closed = true;
            this.segmentUpdatePending = true;
        }
        closeConnection();
        Future future = this.downloadFuture;
        if (future != null) {
            this.downloadFuture = null;
            try {
                future.cancel(true);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public boolean isStopped() {
        return this.stopped;
    }
}
