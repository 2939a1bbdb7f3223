/*
 * run() holds a lock for the download id around download(). download() stops early for a run
 * already stopped or a file already complete, then reads the head and reuses or rebuilds the
 * stored chunks. It then either passes the chunks to a DefaultSegmentManager or starts one
 * DownloadChunkRunnable for each unfinished chunk and waits on a latch. Those chunks call back
 * through the DownloadCallback methods below, sharing one retry budget and one error slot. pause()
 * and cancel() only set volatile flags and stop the chunks, and finish() turns the flags and the
 * error into one DownloadTaskHandler report.
 */
package app.worker;

import android.os.Handler;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.h;
import com.ss.android.socialbase.downloader.exception.i;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;
import com.ss.android.socialbase.downloader.model.c;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import app.download.segment.DefaultSegmentManager;
import app.download.task.DownloadTask;
import app.download2.ByteLimiter;
import app.download2.ConnectionCreator;
import app.download2.DownloadComponentManager;
import app.download2.DownloadDao;
import app.download2.DownloadTaskHandler;
import app.network.download.Connection;
import app.network.download.NetworkQualityMonitor;
import app.network.download.StreamConnection;
import app.network.download.TrafficMonitor;
import download.preconnect.PreconnectCache;
import download.preconnect.PreconnectManager;
import download.util.DownloadUtils;

/**
 * One download's run: asks for the file's head (a preconnected one when cached), splits the file
 * into chunks (or resumes the stored ones), reads each chunk on its own DownloadChunkRunnable,
 * answering their retries, and reports the outcome through DownloadTaskHandler.
 */
public class DownloadTaskRunnable implements Runnable, DownloadCallback {
    public final DownloadTask task;
    public final Handler handler;
    public DownloadTaskHandler statusHandler;
    public volatile Future future;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile boolean canceled;
    public volatile BaseException error;
    public volatile int errorResponseCode;
    public final List<DownloadChunkRunnable> chunkRunnables = new ArrayList<>();
    public volatile CountDownLatch chunksDone;
    public volatile DefaultSegmentManager segmentManager;
    /**
     * Shared by every chunk of the run and set at the start of download(), so the retries are a
     * budget for the whole download, not for each chunk.
     */
    public final AtomicInteger retriesLeft = new AtomicInteger();
    /** One lock a download id: a resumed run starts once the paused run of the same download has ended. */
    private static final java.util.concurrent.ConcurrentHashMap<Integer, Object> RUN_LOCKS = new java.util.concurrent.ConcurrentHashMap<>();

    public DownloadTaskRunnable(DownloadTask task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }

    public DownloadTask getTask() {
        return task;
    }

    public int getTaskId() {
        return task.getTaskId();
    }

    public boolean isRunning() {
        return running;
    }

    public Future getFuture() {
        return future;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    /** Queued: counts as running from now on. */
    public void prepare() {
        // Set before the pool runs the task; download() creates the status handler itself when
        // this was skipped.
        running = true;
        statusHandler = new DownloadTaskHandler(task, handler);
    }

    /** The size the engine learnt for the download. */
    public void setProgress(long totalBytes) {
        DownloadInfo info = task.getDownloadInfo();
        if (info != null && totalBytes > 0) {
            info.o00Oo00(totalBytes);
        }
    }

    public void pause() {
        // The flag is set before the chunks are stopped, so their calls to shouldRetry, isTimeout
        // and retryAfter already see the run as stopped.
        paused = true;
        stopChunks(true);
    }

    public void cancel() {
        canceled = true;
        stopChunks(false);
    }

    public void stopChunks(boolean pause) {
        synchronized (chunkRunnables) {
            for (DownloadChunkRunnable runnable : chunkRunnables) {
                if (pause) {
                    runnable.pause();
                } else {
                    runnable.cancel();
                }
            }
        }
        DefaultSegmentManager manager = segmentManager;
        if (manager != null) {
            manager.stop();
        }
    }

    public boolean stopped() {
        return paused || canceled;
    }

    @Override
    public void run() {
        running = true;
        TrafficMonitor.getInstance().startSampling();
        try {
            // computeIfAbsent gives every run of the same id the same object, so a second run
            // waits here until the first has left download().
            synchronized (RUN_LOCKS.computeIfAbsent(getTaskId(), id -> new Object())) {
                download();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            TrafficMonitor.getInstance().stopSampling();
            running = false;
            // A paused or cancelled run left the pool when it was stopped; the pool may hold the
            // download's next run by now.
            if (!stopped()) {
                DownloadComponentManager.getDownloadQueue().notifyListenerChanged(this);
            }
        }
    }

    public void download() {
        if (statusHandler == null) {
            statusHandler = new DownloadTaskHandler(task, handler);
        }
        DownloadInfo info = task.getDownloadInfo();
        DownloadDao store = DownloadComponentManager.getCacheStore();
        store.updateDownloadInfo(info);
        retriesLeft.set(Math.max(0, info.OooooO0()));
        if (stopped()) {
            finish();
            return;
        }
        // A finished download whose file is still there is not fetched again.
        File target = new File(info.o0000O0(), info.o000OOo());
        if (info.o0000OO0() == -3 && target.isFile() && target.length() == info.o0000oO0()) {
            try {
                // A throw from completeForFileExist is reported through onError; this path returns
                // without calling finish().
                statusHandler.completeForFileExist();
            } catch (BaseException e) {
                statusHandler.onError(e);
            }
            return;
        }
        // Status 2: started.
        statusHandler.pause();
        try {
            Connection head = head(info);
            int code;
            try {
                code = head.getResponseCode();
            } finally {
                head.disconnect();
            }
            if (!DownloadUtils.isSuccessCode(code)) {
                // Caught below as a BaseException, so a bad head answer ends as onError through
                // finish().
                throw new BaseException(1002, "Http response error , code is : " + code);
            }
            long total = DownloadUtils.getTotalLength(head);
            boolean ranges = "bytes".equalsIgnoreCase(head.getHeader("Accept-Ranges"));
            String etag = head.getHeader("Etag");
            String mimeType = head.getHeader("Content-Type");
            if (!TextUtils.isEmpty(info.o0Oo0oo())) {
                mimeType = info.o0Oo0oo();
            }
            List<b> chunks = store.getChunks(info.o00Ooo());
            // A change counts only when both the stored and the new Etag are known and differ; a
            // missing Etag on either side never forces a new split.
            boolean changed = info.etag != null && etag != null && !info.etag.equals(etag);
            // Stored chunks are dropped when there are none, when the Etag changed or when the
            // stored length differs from the head's total, and the old file is deleted before the
            // new split.
            if (chunks == null || chunks.isEmpty() || changed || info.o0000oO0() != total) {
                DownloadUtils.deleteFileByPath(info.o0000o0O(), info.o0000o0());
                chunks = split(info, total, ranges);
                store.setChunks(info.o00Ooo(), chunks);
            }
            info.etag = etag;
            long done = 0;
            for (b chunk : chunks) {
                done += chunk.OooOoOO() - chunk.OooOoO0();
            }
            info.oo0o0O0(done, false);
            info.o00O0O0O(chunks.size());
            statusHandler.onPrepared(total, mimeType, info.o000OOo());
            // When the counted bytes already reach a known total, the run reports through finish()
            // without opening a chunk.
            if (total > 0 && done >= total) {
                finish();
                return;
            }
            // Segmenting needs the task to allow it, range support and a known length; otherwise
            // each unfinished chunk gets its own runnable.
            if (info.allowSegment && ranges && total > 0) {
                segmentManager = new DefaultSegmentManager(task, this, total);
                segmentManager.download(chunks.size());
            } else {
                readChunks(chunks);
            }
        } catch (BaseException e) {
            // An exception caught here replaces any error a chunk already set; IOExceptions become
            // ERROR_NETWORK and anything else code 1000.
            error = e;
        } catch (IOException e) {
            error = new BaseException(DownloadUtils.ERROR_NETWORK, e);
        } catch (Throwable t) {
            error = new BaseException(1000, t);
        }
        // Reached after the chunks return normally and after any caught exception alike.
        finish();
    }

    /** The file's head: a preconnected one when cached, else asked now. */
    public Connection head(DownloadInfo info) throws Exception {
        List<c> headers = PreconnectManager.buildConnections(0, info, null);
        Connection cached = PreconnectCache.getInstance().takeHeadInfo(info.o0000ooO(), headers);
        if (cached != null) {
            return cached;
        }
        Connection head = DownloadComponentManager.headRequest(info.o0000ooO(), headers);
        if (head == null) {
            throw new BaseException(1022, new IOException("no head answer"));
        }
        return head;
    }

    /**
     * New chunks over the file: as many as the task's count, or as the counters give for the
     * length and the network level; one without ranges or length.
     */
    public List<b> split(DownloadInfo info, long total, boolean ranges) {
        int count = info.Oooo0OO();
        // For a count of zero or less, the smaller of the network-level and the length-based
        // counts is used, each from the task's own provider when it has one, else from the global
        // store.
        if (count <= 0) {
            ConnectionCreator byLevel = task.getStatusListener() != null ? task.getStatusListener() : DownloadComponentManager.getRecordStore();
            ByteLimiter bySize = task.getChunkCounter() != null ? task.getChunkCounter() : DownloadComponentManager.getDownloadStore();
            count = Math.min(byLevel.openConnection(info.o00Ooo(), NetworkQualityMonitor.getInstance().currentQuality.get()),
                    bySize.computeBufferSize(total));
        }
        if (!ranges || total <= 0) {
            count = 1;
        }
        // Clamping keeps at least one chunk and no more chunks than bytes: total 3 with count 5
        // gives three one-byte chunks, and an unknown length gives one.
        count = (int) Math.max(1, Math.min(count, Math.max(1, total)));
        List<b> chunks = new ArrayList<>();
        // Example: total 10 and count 4 give size 2 and ranges 0-1, 2-3, 4-5 and 6-9, the last
        // chunk taking the remainder; with an unknown length the single chunk runs from 0 to -1.
        long size = total > 0 ? total / count : -1;
        for (int index = 0; index < count; index++) {
            long start = index * Math.max(size, 0);
            long end = total <= 0 ? -1 : (index == count - 1 ? total - 1 : start + size - 1);
            chunks.add(new b(info.o00Ooo(), index, start, end));
        }
        return chunks;
    }

    public void readChunks(List<b> chunks) throws InterruptedException {
        List<DownloadChunkRunnable> runnables = new ArrayList<>();
        for (b chunk : chunks) {
            // Chunks whose OooOo0O() is true get no runnable, and the latch below counts only
            // those that do; with none, await returns at once.
            if (!chunk.OooOo0O()) {
                runnables.add(new DownloadChunkRunnable(chunk, task, this));
            }
        }
        synchronized (chunkRunnables) {
            chunkRunnables.addAll(runnables);
        }
        // The latch exists before any runnable starts, so no onChunkRunnableQuit call finds it
        // null.
        chunksDone = new CountDownLatch(runnables.size());
        List<Runnable> tasks = new ArrayList<Runnable>(runnables);
        for (Runnable runnable : tasks) {
            DownloadComponentManager.getChunkExecutor().execute(runnable);
        }
        // Blocks the download thread until every started runnable has called onChunkRunnableQuit.
        chunksDone.await();
        // Only when no error was set and the run wasn't stopped, each chunk with OooOoo() at 0 or
        // more and OooOo0O() false sets the error, so the last such chunk's message is kept.
        if (error == null && !stopped()) {
            for (b chunk : chunks) {
                if (chunk.OooOoo() >= 0 && !chunk.OooOo0O()) {
                    error = new BaseException(1000, "chunk " + chunk.Oooo000() + " ended at " + chunk.OooOoOO()
                            + (errorResponseCode != 0 ? ", answer " + errorResponseCode : ""));
                }
            }
        }
    }

    /** Reports the run's outcome. */
    public void finish() {
        // Cancel outranks pause and both outrank an error, so a stopped run never reports the
        // error that its stopping caused.
        if (canceled) {
            statusHandler.onCancel();
        } else if (paused) {
            statusHandler.onPauseDelete();
        } else if (error != null) {
            statusHandler.onError(error);
        } else {
            statusHandler.checkAndSave();
        }
    }

    public void fail(BaseException e) {
        if (error == null) {
            error = e;
        }
        stopChunks(false);
    }

    // ---- DownloadCallback: the chunks' questions ----

    @Override
    public boolean shouldRetry(BaseException e) {
        // Short-circuit: a stopped run or a pause exception uses no retry; with 2 left, calls give
        // true, true, then false, and the counter keeps falling below zero without granting more.
        return !stopped() && !DownloadUtils.isPauseException(e) && retriesLeft.getAndDecrement() > 0;
    }

    /**
     * Counts the bytes just written; true when the progress was reported. A stopped run only
     * counts them (its chunks call this under the lock that their stop takes), so no progress of
     * a paused run follows the pause.
     */
    @Override
    public boolean isTimeout(long readBytes) {
        if (stopped()) {
            task.getDownloadInfo().o000O0O(readBytes);
            return false;
        }
        return statusHandler.addBytes(readBytes);
    }

    @Override
    public void waitForDelay(long retryDelayMillis) throws BaseException {
        try {
            Thread.sleep(retryDelayMillis);
        } catch (InterruptedException e) {
            throw new BaseException(1000, e);
        }
    }

    /** Asks again: the bytes of the failed pass are read anew, so they leave the count. */
    @Override
    public h retryAfter(BaseException e, long currentOffset) {
        DownloadInfo info = task.getDownloadInfo();
        // Under the lock of the count's adds, which the other chunks make meanwhile.
        synchronized (info) {
            // Example: with 5000 bytes counted and a failed pass at offset 1200, the count becomes
            // 3800; it never drops below zero.
            info.oo0o0O0(Math.max(0, info.Oooo0oO() - currentOffset), false);
        }
        statusHandler.onChunkError(null, e, true);
        return stopped() ? h.RETURN : h.CONTINUE;
    }

    @Override
    public h handleFailure(b chunk, BaseException e, long currentOffset) {
        return retryAfter(e, currentOffset);
    }

    @Override
    public void onInterrupted(BaseException e, boolean isRetry) {
        // Only an interruption during a retry fails the run; other interruptions leave the error
        // and the chunks untouched.
        if (isRetry) {
            fail(e);
        }
    }

    @Override
    public void onFailed(BaseException e) {
        fail(e);
    }

    @Override
    public void onCanceled(BaseException e) {
        fail(e);
    }

    @Override
    public void onResponseError(StreamConnection connection) {
        try {
            // The code ends up in the message of a chunk that ended unfinished; when it can't be
            // read, the last recorded code stays.
            errorResponseCode = connection.getResponseCode();
        } catch (Exception ignored) {
        }
    }

    /** Each chunk runnable opens its own connection, so none is handed in here. */
    @Override
    public void startDownload(String savePath, Connection connection, long currentOffset) throws BaseException, i {
    }

    /** Each chunk has its own runnable, so none takes another one. */
    @Override
    public b getNextChunk(int chunkIndex) {
        return null;
    }

    @Override
    public void onChunkRunnableQuit(DownloadChunkRunnable runnable) {
        // Read into a local so the null check and countDown use the same latch; a quit before
        // readChunks set one is not counted.
        CountDownLatch latch = chunksDone;
        if (latch != null) {
            latch.countDown();
        }
    }
}
