/*
 * Downloads one file in segments: split() builds the segment list, either from the cache store to
 * resume or by cutting the total length, then download() resolves each address, starts one
 * SegmentReader per address on the chunk executor and waits until every reader has stopped.
 * Readers pull segments from the shared pending queue through nextSegment(), write through
 * DownloadWriter into one RandomAccessFile with buffers from a 16-buffer pool, and report back
 * through the SegmentManager callbacks. Once readers run, the pending queue changes only under
 * this object's lock.
 */
package app.download.segment;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.i;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.download.task.ChunkConnectionHolder;
import app.download2.DownloadComponentManager;
import app.network.download.DnsResolver;
import app.worker.DownloadTaskRunnable;
import download.util.DownloadUtils;

/**
 * Segment mode: the file is cut into segments that several readers, one per address (the url and
 * each backup url, its host resolved through DnsResolver), take in turn until all are read.
 */
public class DefaultSegmentManager implements SegmentManager {
    public final app.download.task.DownloadTask task;
    public final DownloadTaskRunnable runnable;
    public final DownloadInfo info;
    public final long total;
    /**
     * Keyed by each segment's start offset, which for a resumed segment is where its earlier run
     * stopped; insertion order keeps the order split() built them in.
     */
    public final Map<Long, DownloadTask> segments = new LinkedHashMap<>();
    /**
     * Segments waiting for a reader, taken first-in first-out by nextSegment.
     */
    public final List<DownloadTask> pending = new ArrayList<>();
    public final List<SegmentReader> readers = new ArrayList<>();
    public final BufferPool pool;
    public RandomAccessFile file;
    /**
     * Counts one per reader; each reader's onReaderStopped counts it down.
     */
    public CountDownLatch readersDone;
    /**
     * Written by any reader thread; the last error reported is the one download() throws.
     */
    public volatile BaseException error;
    public volatile boolean stopped;

    public DefaultSegmentManager(app.download.task.DownloadTask task, DownloadTaskRunnable runnable, long total) {
        this.task = task;
        this.runnable = runnable;
        this.info = task.getDownloadInfo();
        this.total = total;
        this.pool = new BufferPool(16, DownloadComponentManager.getBufferSize());
    }

    /** The stored segments (from where each got to), else the file cut into the chunk count's segments. */
    public void split(int count) {
        Map<Long, DownloadTask> stored = DownloadComponentManager.getCacheStore().getSegmentMap(info.o00Ooo());
        int index = 0;
        if (stored != null && !stored.isEmpty()) {
            for (DownloadTask segment : stored.values()) {
                // Resuming: a stored segment whose current offset is past its end is fully written
                // and dropped; the rest restart from their current offset with a new index, e.g.
                // 500–999 stored at 700 becomes 700–999.
                if (segment.getCurrentOffset() <= segment.getEndOffset()) {
                    add(new DownloadTask(index++, segment.getCurrentOffset(), segment.getEndOffset()));
                }
            }
            return;
        }
        // Fresh split: each segment gets total / count bytes and the last also takes the
        // remainder, e.g. total 1000 and count 3 give 0–332, 333–665 and 666–999.
        long size = total / count;
        for (int n = 0; n < count; n++) {
            long start = n * size;
            add(new DownloadTask(index++, start, n == count - 1 ? total - 1 : start + size - 1));
        }
    }

    public void add(DownloadTask segment) {
        segments.put(segment.getStartOffset(), segment);
        pending.add(segment);
    }

    /** Reads all segments; throws the readers' error when some stay unread. */
    public void download(int count) throws BaseException, InterruptedException, IOException {
        // At least two segments are cut even when fewer are asked for.
        split(Math.max(2, count));
        // Sums unread bytes, e.g. a 1000-byte file with only 700–999 pending leaves 300, so 700 is
        // passed to oo0o0O0.
        long left = 0;
        for (DownloadTask segment : pending) {
            left += segment.getEndOffset() - segment.getCurrentOffset() + 1;
        }
        info.oo0o0O0(total - left, false);
        List<UrlRecord> records = new ArrayList<>();
        // The main url first (flagged true), then every backup url; each record gets its own
        // reader.
        records.add(new UrlRecord(info.o0000ooO(), true));
        for (String backup : info.backupUrls) {
            records.add(new UrlRecord(backup, false));
        }
        resolve(records);
        File folder = new File(info.o0000o0O());
        folder.mkdirs();
        file = new RandomAccessFile(new File(folder, info.o0000o0()), "rw");
        try {
            // Created before any reader starts, so a reader that stops at once still finds the
            // latch to count down.
            readersDone = new CountDownLatch(records.size());
            for (int index = 0; index < records.size(); index++) {
                SegmentReader reader = new SegmentReader(info, this, pool, records.get(index), index);
                // Added under the lock so stop() can copy the list while readers are still being
                // started.
                synchronized (this) {
                    readers.add(reader);
                }
                reader.setDownloadFuture(DownloadComponentManager.getChunkExecutor().submit(reader));
            }
            readersDone.await();
        } finally {
            // Runs on interruption or error too, so the file is closed and every segment's
            // progress is written to the store.
            file.close();
            saveSegments();
        }
        // A stop() call ends the download quietly, without checking for unread segments.
        if (stopped) {
            return;
        }
        synchronized (this) {
            for (DownloadTask segment : segments.values()) {
                if (segment.getCurrentOffset() <= segment.getEndOffset()) {
                    // Any segment still unread fails the download with the last reader error, or
                    // code 1051 when no reader reported one.
                    throw error != null ? error : new BaseException(1051, "segment " + segment.getIndex() + " unread");
                }
            }
        }
    }

    /** Each address's host resolved to an IP that its reader connects to. */
    public void resolve(List<UrlRecord> records) throws InterruptedException {
        final CountDownLatch resolved = new CountDownLatch(records.size());
        for (final UrlRecord record : records) {
            DnsResolver.getInstance().lookup(record.url, new DnsResolver.LookupCallback() {
                @Override
                public void onResolved(String url, List<InetAddress> addresses) {
                    // A record that already has an ip keeps it; otherwise the first IPv4 address
                    // is preferred, falling back to the first address.
                    if (addresses != null && !addresses.isEmpty() && record.ip == null) {
                        InetAddress chosen = addresses.get(0);
                        for (InetAddress address : addresses) {
                            if (address instanceof java.net.Inet4Address) {
                                chosen = address;
                                break;
                            }
                        }
                        record.ip = chosen.getHostAddress();
                    }
                    resolved.countDown();
                }
            }, 2000);
        }
        // Waits at most five seconds overall; records whose lookup has not answered by then keep a
        // null ip.
        resolved.await(5, TimeUnit.SECONDS);
    }

    public void saveSegments() {
        Map<Long, DownloadTask> copy;
        synchronized (this) {
            // Copied under the lock so the store write happens without holding it.
            copy = new LinkedHashMap<>(segments);
        }
        DownloadComponentManager.getCacheStore().updateSegments(info.o00Ooo(), copy);
    }

    public void stop() {
        // Set before readers are closed, so nextSegment hands out nothing more and
        // onSegmentAborted stops re-queuing.
        stopped = true;
        List<SegmentReader> copy;
        synchronized (this) {
            copy = new ArrayList<>(readers);
        }
        for (SegmentReader reader : copy) {
            reader.close();
        }
    }

    /** Bytes just written count towards the download's progress. */
    public void onBytesWritten(long count) {
        runnable.isTimeout(count);
    }

    @Override
    public void onReaderStarted(SegmentReader reader) {
    }

    @Override
    public synchronized DownloadTask nextSegment(SegmentReader reader, UrlRecord urlRecord) {
        if (stopped || pending.isEmpty()) {
            return null;
        }
        // Null tells the reader there is no more work.
        return pending.remove(0);
    }

    @Override
    public void onConnected(SegmentReader reader, DownloadTask segment, UrlRecord urlRecord, ChunkConnectionHolder holder) throws BaseException, i {
        try {
            // A non-success HTTP code fails with 1002; an I/O error while reading the code is
            // wrapped with DownloadUtils.ERROR_NETWORK.
            int code = holder.getResponseCode();
            if (!DownloadUtils.isSuccessCode(code)) {
                throw new BaseException(1002, "Http response error , code is : " + code);
            }
        } catch (IOException e) {
            throw new BaseException(DownloadUtils.ERROR_NETWORK, e);
        }
    }

    @Override
    public void onReadStart(SegmentReader reader, DownloadTask segment) {
    }

    /** A read starts at the segment's start: bytes an earlier try wrote leave the count. */
    @Override
    public DownloadWriter openWriter(SegmentReader reader, DownloadTask segment) {
        // E.g. a segment starting at 100 whose earlier try reached 150 takes 50 back off the count
        // via onBytesWritten(-50) and is rewritten from 100.
        long written = segment.currentOffset - segment.getStartOffset();
        if (written > 0) {
            onBytesWritten(-written);
        }
        segment.currentOffset = segment.getStartOffset();
        return new DownloadWriter(file, segment, pool, this);
    }

    @Override
    public void onSegmentCompleted(SegmentReader reader, DownloadTask segment) {
        saveSegments();
    }

    /** A segment left unread goes back for another reader. */
    @Override
    public synchronized void onSegmentAborted(SegmentReader reader, DownloadTask segment) {
        // Re-queued only while the download runs, only if bytes remain, and never twice.
        if (!stopped && segment.getCurrentOffset() <= segment.getEndOffset() && !pending.contains(segment)) {
            pending.add(segment);
        }
    }

    @Override
    public void onSegmentFailed(SegmentReader reader, UrlRecord urlRecord, DownloadTask segment, BaseException e, int retry, int retryCount) {
    }

    @Override
    public void onSegmentError(SegmentReader reader, UrlRecord urlRecord, DownloadTask segment, BaseException e) {
        error = e;
    }

    @Override
    public void onReaderStopped(SegmentReader reader) {
        readersDone.countDown();
    }
}
