/*
 * Copies one chunk's HTTP response body into the download file and keeps the stored progress for
 * that chunk in step with what has been written. The constructor reads the chunk's offsets, length
 * and end bound, plus sync and monitoring settings. download() opens a file writer at
 * currentOffset, picks a stream reader and loops read, trim, write and advance. After each write
 * it updates the in-memory segment record under lock and lets notifyIfNeeded decide whether
 * saveProgress should flush and persist. pause() and stop() only set flags and close the source;
 * the loop checks those flags before each read.
 */
package app.download2;

import android.os.SystemClock;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.c;
import com.ss.android.socialbase.downloader.exception.e;
import com.ss.android.socialbase.downloader.exception.f;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import app.download.service.ServiceHub;

import app.download.log.DownloadLogger;

import app.download.device.DeviceInfo;

import showFloatMessage.DownloadNotifier;

import app.download.segment.WriteChunk;

import app.settings.DownloadSettings;

import app.worker.DownloadCallback;

import download.util.DownloadUtils;
import download.util.DownloadFlags;

import app.download.engine.DefaultDownloadCache;
import app.download.engine.DownloadInfoStore;
import app.download.engine.DownloadManagerLookup;

import app.download.task.DownloadFileWriter;

import download.http.ProxyDownloadCache;

import app.network.download.AbstractResponseCallback;
import app.network.download.StreamConnection;

import streaming.BufferedStreamReader;
import streaming.ConcurrentStreamReader;
import streaming.StreamReader;

/**
 * Reads HTTP response bytes and persists chunk offsets with throttled sync.
 */
public class ResponseHandler {
    public static String TAG = "ResponseHandler";
    public final DownloadInfo downloadInfo;
    public final b chunk;
    public final StreamConnection source;
    /**
     * Set by stop() and checked by the read loop and the final save; it is written while holding
     * lock.
     */
    public volatile boolean stopped;
    public long startOffset;
    /**
     * currentOffset - startOffset is the byte count handled by this handler, which the loop and
     * the final check compare with chunkLength.
     */
    public long currentOffset;
    public final String url;
    public final ServiceHub config;
    /**
     * Taken from downloadInfo when download() starts; speed throttling applies only when this is
     * true.
     */
    public boolean resumable;
    public boolean concurrentRead;
    public volatile boolean paused;
    /**
     * Holds the BaseException that download() rethrows so the final DownloadNotifier report can
     * include it.
     */
    public BaseException error;
    public DownloadFileWriter chunkWriter;
    /**
     * segmentInfo and asyncHandler are taken from this store only when it is a
     * DefaultDownloadCache; otherwise they stay null.
     */
    public DownloadDao handler;
    public DownloadInfoStore segmentInfo;
    public ServiceHandle asyncHandler;
    /**
     * Guards the stopped flag together with the per-write progress update, and also answers
     * isTimeout for each write size.
     */
    public final DownloadCallback lock;
    public volatile long rangeEnd;
    /**
     * Advanced only after a successful flush in saveProgress, so it trails currentOffset by the
     * bytes not yet persisted.
     */
    public volatile long lastSavedOffset = 0;
    public volatile long lastSyncTime = 0;
    /**
     * Volatile, so values written by setChunkRange or setOffsets on another thread are seen by the
     * loop.
     */
    public volatile long chunkLength;
    public final DownloadSettings settingsStore;

    public final boolean syncEnabled;
    public final boolean syncUpdates;
    public final long fgSyncIntervalMs;
    public final long bgSyncIntervalMs;

    public long readTimeNanos;
    public long writeTimeNanos;
    public long totalTimeNanos;
    public long monitorTimeNanos;
    /**
     * When true, the nanosecond counters above collect read, write and save time; otherwise they
     * stay zero.
     */
    public final boolean monitorEnabled;

    public ResponseHandler(
            DownloadInfo downloadInfo,
            String url,
            StreamConnection source,
            b chunk,
            DownloadCallback lock
    ) {
        this.downloadInfo = downloadInfo;
        this.url = url;
        this.handler = DownloadComponentManager.getCacheStore();
        if (handler instanceof DefaultDownloadCache) {
            DefaultDownloadCache defaultCache = (DefaultDownloadCache) handler;
            this.segmentInfo = defaultCache.getMemoryCacheInstance();
            this.asyncHandler = defaultCache.getDelegateCache();
        }
        this.source = source;
        this.chunk = chunk;
        this.lock = lock;
        // Both offsets start at the same chunk value, so the handled byte count starts at zero.
        this.startOffset = currentOffset = chunk.OooOoOO();
        // The flag on the chunk decides which of its two accessors supplies the expected length.
        if (chunk.OooOOo0()) {
            this.chunkLength = chunk.OooOooO();
        } else {
            this.chunkLength = chunk.OooOOO(false);
        }
        this.rangeEnd = chunk.OooOoo();
        config = ServiceHub.getInstance();
        settingsStore = DownloadSettings.get(downloadInfo.o00Ooo());
        int syncStrategyOverride = settingsStore.getInt("sync_strategy", 0);
        // With sync_strategy set to 1, saving depends only on elapsed time; any other value uses
        // the byte and time thresholds.
        syncEnabled = syncStrategyOverride == 1;
        if (syncEnabled) {
            long intervalFg = settingsStore.getInt("sync_interval_ms_fg", 5000);
            long intervalBg = settingsStore.getInt("sync_interval_ms_bg", 1000);
            // Each interval is raised to at least 500 ms; for example, a configured 200 ms
            // background interval becomes 500 ms.
            fgSyncIntervalMs = Math.max(intervalFg, 500L);
            bgSyncIntervalMs = Math.max(intervalBg, 500L);
        } else {
            fgSyncIntervalMs = 0;
            bgSyncIntervalMs = 0;
        }
        boolean monitorRw = settingsStore.getIntOr("monitor_rw") == 1;
        monitorEnabled = monitorRw;
        // When this flag is on, per-write and final progress updates are skipped once stop() has
        // run.
        syncUpdates = DownloadFlags.isEnabled(65536);
    }

    /**
     * 创建读取器：
     * - 默认使用缓存读取 BufferedStreamReader
     * - 若开启 rw_concurrent 且任务满足并发读取条件，则使用并发读取 ConcurrentStreamReader
     */
    private StreamReader createStreamReader(InputStream inputStream) {
        // The concurrent reader is used only when rw_concurrent is 1, the downloadInfo count is
        // exactly 1 and its size value exceeds 20 MiB (20,971,520). In all other cases the
        // buffered reader is used.
        int bufferSize = DownloadComponentManager.getBufferSize();
        if (settingsStore.getInt("rw_concurrent", 0) == 1
                && downloadInfo.Oooo0OO() == 1
                && downloadInfo.o0000oO0() > 20 * 1024 * 1024) {
            int maxBufferCount = settingsStore.getInt("rw_concurrent_max_buffer_count", 4);
            try {
                ConcurrentStreamReader reader = new ConcurrentStreamReader(inputStream, bufferSize, maxBufferCount);
                concurrentRead = true;
                return reader;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        StreamReader reader = new BufferedStreamReader(inputStream, bufferSize);
        concurrentRead = false;
        return reader;
    }

    /**
     * Lets the anonymous Runnable in closeSourceAsync reach the source field.
     */
    public static StreamConnection getSource(ResponseHandler responseHandler) {
        return responseHandler.source;
    }

    /**
     * Writes currentOffset into target's record for this chunk. When target is a
     * ProxyDownloadCache, the update goes through the DownloadManager2 registered under the
     * manager key, and nothing happens if that manager is missing. A null target, as when the
     * cache is not a DefaultDownloadCache, is ignored.
     */
    private void notifyProgress(DownloadDao target) {
        if (target == null) {
            return;
        }
        boolean checkTaskId = target instanceof ProxyDownloadCache;
        DownloadManager2 downloadManager2 = null;
        if (checkTaskId) {
            downloadManager2 = DownloadManagerLookup.find(DownloadUtils.getManagerKey());
            if (downloadManager2 == null) {
                return;
            }
        }
        // When the chunk's flag is set, the record updated is the one the chunk returns, not the
        // chunk itself.
        b updateChunk = chunk.OooOOo0() ? chunk.OooOOo() : chunk;
        if (updateChunk != null) {
            updateChunk.OooOO0o(currentOffset);
            if (checkTaskId && downloadManager2 != null) {
                downloadManager2.updateSegmentProgress(updateChunk.OooOo(), updateChunk.Oooo000(), updateChunk.OooOO0(), currentOffset);
            } else {
                target.updateSubChunkOffset(updateChunk.OooOo(), updateChunk.Oooo000(), updateChunk.OooOO0(), currentOffset);
            }
            // If the stored value is larger than currentOffset, that larger value is written
            // instead. For example, a stored value of 8000 with currentOffset 5000 writes 8000,
            // while currentOffset 9000 writes 9000.
            if (updateChunk.OooOo0()) {
                boolean isUseChunkLengthOrOffset = false;
                if (updateChunk.OooOo0O()) {
                    long chunkLengthOrOffset = updateChunk.OooOo0o();
                    if (chunkLengthOrOffset > currentOffset) {
                        isUseChunkLengthOrOffset = true;
                        if (checkTaskId && downloadManager2 != null) {
                            downloadManager2.updateChunk(updateChunk.OooOo(), updateChunk.OooOO0(), chunkLengthOrOffset);
                        } else {
                            target.updateChunk(updateChunk.OooOo(), updateChunk.OooOO0(), chunkLengthOrOffset);
                        }
                    }
                }
                if (!isUseChunkLengthOrOffset) {
                    if (checkTaskId && downloadManager2 != null) {
                        downloadManager2.updateChunk(updateChunk.OooOo(), updateChunk.OooOO0(), currentOffset);
                    } else {
                        target.updateChunk(updateChunk.OooOo(), updateChunk.OooOO0(), currentOffset);
                    }
                }
            }
        } else if (chunk.OooOOo0()) {
            if (checkTaskId && downloadManager2 != null) {
                downloadManager2.updateChunk(chunk.OooOo(), chunk.Oooo000(), currentOffset);
            } else {
                target.updateChunk(chunk.OooOo(), chunk.Oooo000(), currentOffset);
            }
        }
    }

    /**
     * syncEnabled 时按前后台时间间隔同步，否则按字节与时间阈值同步。
     */
    private void notifyIfNeeded(boolean isTimeout) throws BaseException {
        // Uses uptime, so elapsed time is not affected by changes to the wall clock.
        long currentTime = SystemClock.uptimeMillis();
        long timeDiff = currentTime - lastSyncTime;
        if (syncEnabled) {
            // Foreground uses the foreground interval (default 5000 ms) and background uses the
            // background interval (default 1000 ms).
            long threshold = config.isAppForeground() ? fgSyncIntervalMs : bgSyncIntervalMs;
            if (timeDiff > threshold) {
                saveProgress();
                lastSyncTime = currentTime;
            }
        } else {
            long bytesDiff = currentOffset - lastSavedOffset;
            // Example: 70,000 unsaved bytes after 600 ms triggers a save; the same bytes after 400
            // ms do not, unless the lock reported a timeout.
            if (isTimeout || shouldSaveProgress(bytesDiff, timeDiff)) {
                saveProgress();
                lastSyncTime = currentTime;
            }
        }
    }

    /**
     * 判断是否需要保存进度（满足字节与时间阈值）。
     */
    private boolean shouldSaveProgress(long bytesDiff, long timeDiff) {
        // Both limits are strict: more than 64 KiB written and more than 500 ms elapsed.
        return bytesDiff > 65536L && timeDiff > 500L;
    }

    /**
     * The close runs on the CPU executor, so pause() and stop() return without waiting. Errors are
     * swallowed, and if no executor exists the source is not closed here.
     */
    private void closeSourceAsync() {
        if (source == null) {
            return;
        }
        ExecutorService executor = DownloadComponentManager.getCpuExecutor();
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ResponseHandler.getSource(ResponseHandler.this).close();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    private boolean isStopped() {
        return paused || stopped;
    }

    /**
     * 刷新文件写入并持久化下载进度。
     */
    private void saveProgress() throws BaseException {
        // If flushing fails, the exception goes to DownloadUtils.parseException and nothing is
        // recorded, so lastSavedOffset keeps its old value.
        long saveStart = monitorEnabled ? System.nanoTime() : 0;
        boolean flushSuccess = false;
        try {
            chunkWriter.flushAndSync();
            flushSuccess = true;
        } catch (Exception e) {
            DownloadUtils.parseException(e, "ResponseHandler");
        }
        if (flushSuccess) {
            downloadInfo.o00OoO00(true);
            // When the downloadInfo count is above 1, the chunk record is first pushed to
            // asyncHandler and then the whole task is saved. Otherwise only the task, or this
            // chunk's single position, is saved.
            boolean needSaveTaskId = downloadInfo.Oooo0OO() > 1;
            DownloadManager2 downloadManager2 = DownloadManagerLookup.find(DownloadUtils.getManagerKey());
            if (needSaveTaskId) {
                notifyProgress(asyncHandler);
                if (downloadManager2 != null) {
                    downloadManager2.updateTask(downloadInfo);
                } else {
                    asyncHandler.onDownloadProgress(downloadInfo.o00Ooo(), downloadInfo.Oooo0oO());
                }
            } else {
                if (downloadManager2 != null) {
                    downloadManager2.updateTask(downloadInfo);
                } else {
                    asyncHandler.onDownloadProgress(chunk.OooOo(), currentOffset);
                }
            }
            lastSavedOffset = currentOffset;
        }
        if (monitorEnabled) {
            long saveEnd = System.nanoTime();
            monitorTimeNanos += saveEnd - saveStart;
        }
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    /**
     * Moves only the end bound and the expected length; offsets already handled are kept.
     */
    public void setChunkRange(long rangeEnd, long chunkLength) {
        this.rangeEnd = rangeEnd;
        this.chunkLength = chunkLength;
    }

    public void setOffsets(long startOffset, long rangeEnd, long chunkLength) {
        // Resets both offsets, so the handled count and the length check start again from zero.
        this.startOffset = this.currentOffset = startOffset;
        this.rangeEnd = rangeEnd;
        this.chunkLength = chunkLength;
    }

    /**
     * Repeated calls do nothing; unlike stop(), the flag is set without taking lock.
     */
    public void pause() {
        if (paused) {
            return;
        }
        paused = true;
        closeSourceAsync();
    }

    public void stop() {
        if (stopped) {
            return;
        }
        // Setting the flag under lock means a per-write update already in progress finishes before
        // stop() completes.
        synchronized (lock) {
            stopped = true;
        }
        closeSourceAsync();
    }

    /**
     * Downloads response body stream into chunk with throttled progress sync.
     */
    public void download() throws BaseException {
        if (isStopped()) {
            return;
        }

        if (chunk == null) {
            return;
        }

        // A zero content length fails before the file writer is opened, so the finally block below
        // never runs for it and the source is closed here instead.
        long downloadChunkContentLen = DownloadUtils.getContentLength(source);
        // A zero length fails before the file writer is opened, so the source is closed here
        // because the finally block below is not reached.
        if (downloadChunkContentLen == 0) {
            if (source != null) {
                source.close();
            }
            throw new f(1004, "the content-length is 0");
        }

        // Used only in the length-mismatch error message.
        long rangeStart = chunk.OooOoO0();
        long startTime = System.nanoTime();
        boolean monitor = monitorEnabled;
        // Such a source is told about failures that are not BaseException.
        boolean enableCallback = source instanceof AbstractResponseCallback;
        // 因暂停或停止而结束时，不再校验已处理的数据长度
        boolean interrupted = false;

        StreamReader readChars = null;
        try {
            // The flush buffer size comes from flush_buffer_size_byte, with -1 passed when it is
            // unset.
            chunkWriter = DownloadUtils.createFileWriter(
                    downloadInfo,
                    downloadInfo.o0000o0O(),
                    downloadInfo.o0000o0(),
                    settingsStore.getInt("flush_buffer_size_byte", -1)
            );
            try {
                // Writing starts at currentOffset so a resumed chunk continues in place; a seek
                // failure becomes code 1054.
                chunkWriter.seek(currentOffset);
            } catch (IOException e) {
                throw new BaseException(1054, e);
            }

            InputStream inputStream = source.getInputStream();
            if (inputStream == null) {
                throw new BaseException(1042, new IOException("inputStream is null"));
            }

            downloadInfo.o00OoO0();
            readChars = createStreamReader(inputStream);
            downloadInfo.o00O0ooo(concurrentRead);
            resumable = downloadInfo.o000000o();

            long maxRead = DeviceInfo.speedLimitBytes;

            long intervalRead = DeviceInfo.speedCheckIntervalMs;
            // This is the byte budget per check interval. For example, a 1,000,000 limit with a
            // 200 ms interval gives 1,000,000 / 5 = 200,000 bytes per interval.
            long maxReadCountInSec = maxRead / (1000 / intervalRead);
            long startReadTime = System.currentTimeMillis();
            long endReadTime;
            long readCountInSec = 0;

            long time = 0;
            for (; ; ) {
                if (isStopped()) {
                    interrupted = true;
                    break;
                }
                if (monitor) {
                    time = System.nanoTime();
                }
                WriteChunk writeChunk = readChars.read();

                if (monitor) {
                    readTimeNanos += System.nanoTime() - time;
                }
                // A length of -1 marks the end of the stream.
                if (writeChunk.length == -1) {
                    break;
                }

                int readByte = writeChunk.length;

                // Trims the last read so it does not pass the chunk end. For example, chunkLength
                // 1000 with 900 handled and 300 read writes only 100 bytes.
                if (!downloadInfo.o000o00O() &&
                        (chunkLength > (currentOffset - startOffset)) &&
                        (chunkLength < (currentOffset - startOffset) + readByte)) {
                    readByte = (int) (chunkLength - (currentOffset - startOffset));
                }

                if (monitor) {
                    time = System.nanoTime();
                }
                chunkWriter.write(writeChunk.data, 0, readByte);
                if (monitor) {
                    writeTimeNanos += System.nanoTime() - time;
                }
                // The chunk is returned to the reader only after its bytes are written.
                readChars.recycle(writeChunk);
                currentOffset += readByte;
                readCountInSec += readByte;

                synchronized (lock) {
                    if (!syncUpdates || !stopped) {
                        // The timeout result from the lock forces a save in the byte-threshold
                        // mode.
                        boolean timeOut = lock.isTimeout(readByte);
                        notifyProgress(segmentInfo);
                        notifyIfNeeded(timeOut);
                    }
                }

                // Two downloadInfo checks after every write end the loop with an exception when
                // either fails.
                if (!downloadInfo.o000OOO()) {
                    throw new c();
                }
                if (!downloadInfo.o000oo0()) {
                    throw new e();
                }
                // Reading continues while the flag is set, the length is unknown (negative) or
                // bytes remain. Once the chunk is full, the loop exits without waiting for end of
                // stream.
                if (downloadInfo.o000o00O() ||
                        chunkLength < 0 ||
                        (chunkLength >= 0 && chunkLength > currentOffset - startOffset)) {
                    // When the budget is exceeded early in the interval, the thread sleeps out the
                    // rest. For example, 210,000 bytes in 120 ms of a 200 ms interval sleeps 80
                    // ms, then the window restarts.
                    if (resumable && readCountInSec > maxReadCountInSec) {
                        endReadTime = System.currentTimeMillis();
                        long timeInSec = endReadTime - startReadTime;
                        if (timeInSec < intervalRead) {
                            try {
                                Thread.sleep(intervalRead - timeInSec);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        startReadTime = System.currentTimeMillis();
                        readCountInSec = 0;
                    }
                } else {
                    break;
                }
            }
        } catch (BaseException e) {
            DownloadLogger.warn(TAG, "handleResponse: BaseException e = " + e);
            // With ignore_base_ex_on_stop_status set, a BaseException after pause or stop counts
            // as an interruption and is not rethrown.
            if (settingsStore.getBoolean("ignore_base_ex_on_stop_status") &&
                    isStopped()) {
                interrupted = true;
            } else {
                if (DownloadLogger.isDebug()) {
                    e.printStackTrace();
                }
                error = e;
                throw e;
            }
        } catch (Throwable e) {
            if (enableCallback) {
                ((AbstractResponseCallback) source).onError(e);
            }
            DownloadLogger.warn(TAG, "handleResponse: e = " + e);
            // After pause or stop any failure counts as an interruption; otherwise parseException
            // converts it, and the result is stored and rethrown.
            if (isStopped()) {
                interrupted = true;
            } else {
                if (DownloadLogger.isDebug()) {
                    e.printStackTrace();
                }

                try {
                    DownloadUtils.parseException(e, "ResponseHandler");
                } catch (BaseException be) {
                    error = be;
                    throw be;
                }
            }
        } finally {
            // The cleanup runs on every path. Unless syncUpdates is on and the handler is stopped,
            // it saves the final progress, and the inner finally closes the writer even if that
            // save throws.
            if (source != null) {
                source.close();
            }
            if (readChars != null) {
                readChars.close();
            }

            try {
                if (syncUpdates) {
                    synchronized (lock) {
                        if (!stopped) {
                            notifyProgress(segmentInfo);
                            if (chunkWriter != null) {
                                saveProgress();
                            }
                        }
                    }
                } else {
                    notifyProgress(segmentInfo);
                    if (chunkWriter != null) {
                        saveProgress();
                    }
                }
            } finally {
                DownloadUtils.closeQuietly(chunkWriter);
            }

            totalTimeNanos = System.nanoTime() - startTime;

            // Reports the bytes handled in this call together with the timing totals, which are
            // zero when monitoring is off.
            DownloadNotifier.onResponseHandled(
                    settingsStore,
                    downloadInfo,
                    url,
                    source,
                    paused,
                    stopped,
                    error,
                    currentOffset - startOffset,
                    totalTimeNanos,
                    monitor,
                    readTimeNanos,
                    writeTimeNanos,
                    monitorTimeNanos,
                    null
            );
        }

        // An interrupted run skips the length check because it ended early on purpose.
        if (interrupted) {
            return;
        }

        // When the stream ends short, the handled count differs from chunkLength. For example, 900
        // handled against an expected 1000 fails with code 1051.
        if (!downloadInfo.o000o00O() && currentOffset - startOffset >= 0 && chunkLength >= 0 && (chunkLength != currentOffset - startOffset)) {
            throw new BaseException(1051, String.format("handle data length[%d] != content length[%d] downloadChunkContentLen[%d], range[%d, %d) , current offset[%d] , handle start from %d", currentOffset - startOffset, chunkLength, downloadChunkContentLen, rangeStart, rangeEnd, currentOffset, startOffset));
        }
    }

    /**
     * 返回最后一次持久化的偏移。
     */
    public long getLastSavedOffset() {
        // May trail getCurrentOffset() by the bytes written since the last successful save.
        return lastSavedOffset;
    }
}
