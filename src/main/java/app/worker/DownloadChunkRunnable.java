/*
 * Runs one worker thread that downloads a sequence of tasks over a StreamConnection, one task at a
 * time. run() binds each task to this runnable and calls downloadChunk. After a successful task it
 * asks the DownloadCallback for the next one by the finished task's Oooo000(), waiting 50 ms
 * between tasks. downloadChunk builds headers from the task's offsets, opens a connection unless
 * one was supplied, checks the response code, hands the stream to a fresh ResponseHandler and
 * loops on retryable BaseExceptions. cancel() and pause() may come from other threads: they set
 * volatile flags that are checked between steps, and they stop the ResponseHandler currently
 * stored in chunkDownloader.
 */
package app.worker;

import android.annotation.SuppressLint;
import android.os.Process;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.h;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;
import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.util.List;

import app.download.task.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.DownloadDao;
import app.download2.ResponseHandler;

import app.network.download.StreamConnection;

import download.util.DownloadFlags;
import download.util.DownloadUtils;

public class DownloadChunkRunnable implements Runnable {

    public static final String TAG = DownloadChunkRunnable.class.getSimpleName();

    /**
     * Volatile because cancel() and pause() write these from other threads while run() and
     * downloadChunk poll them through isStopped(). Nothing here ever clears them.
     */
    public volatile boolean cancelled;
    public volatile boolean paused;

    public DownloadInfo downloadInfo;
    public DownloadDao progressReporter;
    public StreamConnection chunkConnection;      // HTTP连接
    public b task;                                // 当前线程负责的任务块
    /**
     * The task run() is working on; it starts as task, is replaced by each getNextChunk result,
     * and can be null after the loop.
     */
    public b currentTask;
    /**
     * True when an attempt starts with an already-open connection, in which case header building
     * and the response-code rejection are skipped.
     */
    public boolean connectionReady = false;

    /**
     * Replaced on every attempt. cancel(), pause() and updateRange() read it from other threads,
     * so they reach whichever handler is current, or do nothing before the first one exists.
     */
    public ResponseHandler chunkDownloader;           // 真正执行下载操作的网络模块

    public final DownloadTask downloadTask;   // 下载任务,里面包含任务所有信息
    public final DownloadCallback downloadHandler;      // 当前任务的下载处理器

    public DownloadChunkRunnable(
            b chunk,
            DownloadTask downloadTask,
            DownloadCallback downloadHandler
    ) {
        this.task = chunk;
        this.downloadTask = downloadTask;
        if (downloadTask != null) {
            this.downloadInfo = downloadTask.getDownloadInfo();
        }
        this.downloadHandler = downloadHandler;
        // One store is fetched per runnable and reused by every reportChunkProgress call.
        progressReporter = DownloadComponentManager.getCacheStore();
        task.OooO0o(this);  // 把这个 Chunk 和当前 Runnable 对应起来
    }

    /**
     * Supplies an open connection for the first attempt only; releaseConnection() nulls it
     * afterwards, so every later attempt and task opens its own.
     */
    public DownloadChunkRunnable(
            b threadTask,
            DownloadTask downloadTask,
            StreamConnection connection,
            DownloadCallback downloadHandler
    ) {
        this(threadTask, downloadTask, downloadHandler);
        this.chunkConnection = connection;
    }

    /**
     * When task.OooOOo0() holds, offsets are written against the record from task.OooOOo():
     * updateChunk only if OooOo0(), then the object's own offset, then updateSubChunkOffset. If
     * that record is null, the task's own identifiers go to updateChunk.
     */
    private void reportChunkProgress(b task, long currentOffset) {
        b realTask = task.OooOOo0() ? task.OooOOo() : task;
        if (realTask != null) {
            if (realTask.OooOo0()) {
                progressReporter.updateChunk(realTask.OooOo(), realTask.OooOO0(), currentOffset);
            }
            realTask.OooOO0o(currentOffset);
            progressReporter.updateSubChunkOffset(
                    realTask.OooOo(),
                    realTask.Oooo000(),
                    realTask.OooOO0(),
                    currentOffset);
        } else if (task.OooOOo0()) {
            progressReporter.updateChunk(task.OooOo(), task.Oooo000(), currentOffset);
        }
    }

    /**
     * 下载一个分块，遇到可重试的错误时在循环内重试。
     *
     * @return true: 可以继续领取下一个分块
     *          false: 当前分块线程应当结束
     */
    private boolean downloadChunk(b task) {
        // Each pass is one attempt. Only the retry branch of the BaseException handler falls
        // through to loop again; every other path returns.
        while (true) {

            // 计算下载范围
            b effectiveChunk = task.OooOOo0() && task.OooOOoo()
                    ? task.OooOOo() : null;     // 取出当前块对应的子块
            // The OooOOo() record is used only when its Oooo000() matches the task's; on a
            // mismatch the task's own range is requested.
            if (effectiveChunk != null && effectiveChunk.Oooo000() != task.Oooo000()) {
                effectiveChunk = null;
            }
            // A matched record reporting OooOo0O() needs no request, and true lets run() move on
            // to the next task.
            if (effectiveChunk != null && effectiveChunk.OooOo0O()) {
                return true;
            }

            long startOffset = task.OooOoOO();            // 当前块的起始/结束位置
            long endOffset = task.OooOoo();
            long currentOffset = task.OooOoOO(); // 设置初始下载位置

            // Example: a task spanning 0–999 with a matched record spanning 500–999 requests
            // 500–999, and the part size below becomes 999 − 500 + 1 = 500.
            if (effectiveChunk != null) {
                currentOffset = effectiveChunk.OooOoOO();            // 从子块的起始位置开始
                startOffset = effectiveChunk.OooOoOO();
                endOffset = effectiveChunk.OooOoo();
            }
            // Set just before download() starts. The retry path uses it to decide whether progress
            // from chunkDownloader must be saved and measured; it stays false if failure came
            // earlier.
            boolean tryReuseExistingChunk = false;  // 下载器是否已创建并开始下载
            try {
                // 检查下载是否已被取消或暂停
                if (isStopped()) {
                    return false;
                }
                String urlToRequest = getUrl(); // 设置要下载的 URL 地址
                // The finally of the previous attempt has already nulled chunkConnection, so on a
                // retry this is false and a new connection is opened.
                connectionReady = (chunkConnection != null); // 已有连接时无需再次建立连接
                // Marks the task with whether the connection was reused; it is reset to false
                // before each retry.
                task.OooOOO0(connectionReady);

                try {
                    // 1. 创建HTTP连接
                    if (!connectionReady) {
                        // The header list combines the offsets with the Chunk-Index header, then
                        // the general and extra headers taken from downloadInfo.
                        List<c> headers = DownloadUtils.buildChunkHeaders(
                                downloadInfo.OooooO0(),
                                downloadInfo.o000(),
                                startOffset,
                                endOffset);
                        // 添加额外的分块信息头
                        headers.add(new c(
                                "Chunk-Index",
                                String.valueOf(task.Oooo000())));
                        // 添加通用请求头和自定义头
                        DownloadUtils.addRequestHeaders(headers, downloadInfo);
                        DownloadUtils.addExtraHeaders(headers, downloadInfo);

                        chunkConnection = DownloadComponentManager.downloadWithoutHost(
                                downloadInfo.oooo00o(),
                                downloadInfo.o0ooOOo(),
                                urlToRequest,
                                headers);
                    }
                } catch (BaseException e) {
                    // BaseException is passed on to the retry logic. Other throwables go to
                    // logError; if that returns, chunkConnection is still null and the check below
                    // throws code 1022.
                    throw e;
                } catch (Throwable throwable) {
                    DownloadUtils.logError(throwable, "ChunkRunnableConnection");
                } finally {
                    // 响应码不在 2xx 范围内时通知处理器
                    if (chunkConnection != null && downloadHandler != null) {
                        try {
                            int responseCode = chunkConnection.getResponseCode();
                            if (responseCode < 200 || responseCode >= 300) {
                                downloadHandler.onResponseError(chunkConnection);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }

                // Checked again because pause or cancel may have arrived while the connection was
                // opening.
                if (isStopped()) {
                    return false;
                }

                // 2. 验证HTTP响应

                // 确保连接不为空
                if (chunkConnection == null) {
                    throw new BaseException(
                            1022,
                            new IOException("download can't continue, chunk connection is null"));
                }

                // 检查HTTP响应码
                if (!connectionReady) {
                    try {
                        int responseCode = chunkConnection.getResponseCode(); // 返回 Http 头的响应信息
                        if (!DownloadUtils.isSuccessCode(responseCode)) {
                            throw new BaseException(
                                    1002,
                                    String.format(
                                            "Http response error , code is : %s ",
                                            String.valueOf(responseCode)));
                        }
                    } catch (BaseException e) {
                        throw e;
                    } catch (Throwable e) {
                        DownloadUtils.logError(e, "ChunkRunnableGetResponseCode");
                    }
                }
                // A new handler per attempt, bound to this connection and task. It is stored in
                // the field so cancel() and pause() can reach it.
                chunkDownloader = new ResponseHandler(
                        downloadInfo, urlToRequest, chunkConnection, task, downloadHandler);
                if (effectiveChunk != null) {
                    long currentPartSize = effectiveChunk.OooOOO(false);
                    // An explicit end offset overrides OooOOO(false) as the part size. An end of
                    // 0, or one below the start, keeps the record's own value.
                    if (endOffset != 0L && endOffset >= startOffset) {
                        currentPartSize = endOffset - startOffset + 1L;
                    }
                    // 设置数据块下载的范围
                    chunkDownloader.setOffsets(
                            effectiveChunk.OooOoOO(),
                            effectiveChunk.OooOoo(),
                            currentPartSize);
                }
                tryReuseExistingChunk = true;

                // 3. 开始下载数据
                chunkDownloader.download();
                return true;
            } catch (BaseException e) {
                // A failure after pause or cancel counts as expected. Returning true lets run()
                // see isStopped() and exit without reporting an error.
                if (isStopped()) {
                    return true;
                }

                // 处理各种错误情况
                if (DownloadUtils.isPauseException(e)) {
                    downloadHandler.onInterrupted(e, false);
                    return false;
                }

                boolean shouldRetry = downloadHandler.shouldRetry(e);
                if (shouldRetry) {
                    // The handler would retry, but DownloadUtils marks the error permanent, so it
                    // is reported with onInterrupted(e, true) and the thread ends.
                    if (DownloadUtils.isPermanentError(e)) {
                        downloadHandler.onInterrupted(e, true);
                        return false;
                    }

                    long sessionOffsetDelta = 0;
                    // sessionOffsetDelta is the byte count gained in this attempt, passed to the
                    // retry decision. It stays 0 when the transfer never started.
                    if (tryReuseExistingChunk) {
                        if (chunkDownloader == null) {
                            downloadHandler.onCanceled(e);
                            return false;
                        } else {
                            // With flag 32, the delta is the current offset minus the last saved
                            // one, clamped at 0, and progress is saved only when that delta is
                            // positive. Example: current 1500 and saved 1200 give 300, and 1200 is
                            // saved. Without the flag, the delta is measured from the attempt's
                            // start offset, which is also what gets saved.
                            if (DownloadFlags.isFlagEnabled(32)) {
                                long offsetDelta = chunkDownloader.getCurrentOffset()
                                        - chunkDownloader.getLastSavedOffset();
                                if (offsetDelta > 0) {
                                    reportChunkProgress(task, chunkDownloader.getLastSavedOffset());
                                } else if (offsetDelta < 0) {
                                    offsetDelta = 0;
                                }
                                sessionOffsetDelta = offsetDelta;
                            } else {
                                sessionOffsetDelta =
                                        chunkDownloader.getCurrentOffset() - currentOffset;
                                reportChunkProgress(task, currentOffset);
                            }
                        }
                    }
                    h retryDecision;
                    // Flag 16 routes the decision through handleFailure, which also receives the
                    // task. In both cases h.RETURN ends the thread and any other result loops for
                    // a new attempt.
                    if (DownloadFlags.isFlagEnabled(16)) {
                        retryDecision = downloadHandler.handleFailure(
                                task, e, sessionOffsetDelta);
                    } else {
                        retryDecision = downloadHandler.retryAfter(
                                e, sessionOffsetDelta);
                    }
                    if (retryDecision == h.RETURN) {
                        return false;
                    }
                    // The next attempt opens a new connection, so the reuse mark is cleared first.
                    task.OooOOO0(false);
                } else { // 如果该错误无法重试
                    // A non-retryable error cancels the download unless o000o00o() is true,
                    // o000O0oo() is false, Oooo0OO() exceeds 1 and isChunkRetryable holds, in
                    // which case onFailed is called instead. Both paths end this thread.
                    if (!downloadInfo.o000o00o() || downloadInfo.o000O0oo()
                            || downloadInfo.Oooo0OO() <= 1
                            || !DownloadUtils.isChunkRetryable(e, downloadInfo)) {
                        downloadHandler.onCanceled(e);
                        return false;
                    }
                    downloadHandler.onFailed(e);
                    return false;
                }
            } catch (Throwable e) { // 未知异常
                // Unknown throwables end the thread. A BaseException thrown by logError itself is
                // reported as a cancel.
                if (isStopped()) {
                    return true;
                }
                try {
                    DownloadUtils.logError(e, "downloadChunkInner");
                } catch (BaseException e1) {
                    downloadHandler.onCanceled(e1);
                }
                return false;
            } finally {
                // 4. 释放连接资源
                releaseConnection();
            }
        }
    }

    private String getUrl() {
        return downloadInfo.Oooo0o0();
    }

    private boolean isStopped() {
        return cancelled || paused;
    }

    /**
     * Closes and clears the field, so neither the next attempt nor run()'s finally closes the same
     * connection twice.
     */
    private void releaseConnection() {
        StreamConnection connection = chunkConnection;
        if (connection != null) {
            connection.close();
            chunkConnection = null;
        }
    }

    /**
     * 取消分块下载
     */
    public void cancel() {
        // The flag is set before the handler is paused, so a failure caused by that pause is seen
        // by isStopped() in downloadChunk's catch blocks.
        cancelled = true;
        ResponseHandler downloader = chunkDownloader;
        if (downloader != null) {
            downloader.pause();
        }
    }

    /**
     * Forwards a new range to the running handler and is ignored before the first attempt creates
     * one.
     */
    public void updateRange(long startOffset, long endOffset) {
        ResponseHandler downloader = chunkDownloader;
        if (downloader == null) {
            return;
        }
        downloader.setChunkRange(startOffset, endOffset);
    }

    /**
     * 暂停分块下载
     */
    public void pause() {
        // Like cancel(), the flag comes first so the stopped transfer is treated as expected
        // rather than as an error.
        paused = true;
        // 暂停当前正在运行的流
        ResponseHandler downloader = chunkDownloader;
        if (downloader != null) {
            downloader.stop();
        }
    }

    /**
     * Each task is bound to this runnable, downloaded, then marked with OooO(false). The loop ends
     * on a false result, a stop flag, or no next task.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void run() {
        // 设置线程优先级为后台优先级
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        currentTask = task;  // 从传进来的分块任务中取出当前要进行下载的任务
        try {
            do { // do-while 至少执行一次
                currentTask.OooO0o(this);   // 确定当前线程和 ChunkTask 的绑定关系
                if (!downloadChunk(currentTask)) {
                    currentTask.OooO(false);
                    break;      // 当前分块线程结束
                }
                currentTask.OooO(false);

                if (isStopped()) {  // 在进行下一步前在此检查停机信号
                    break;
                }
                // 获取下一个需要下载的任务
                currentTask = downloadHandler.getNextChunk(currentTask.Oooo000());
                // 检查是否还有下一个任务或停止信号
                if (isStopped() || currentTask == null) {
                    break;
                }

                try {
                    // An interrupt during this pause is printed and ignored, and the loop
                    // continues.
                    Thread.sleep(50L);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // 循环继续，下载下一个任务

            } while (true);
        } finally {
            // 取消当前任务的执行状态
            b lastTask = currentTask;
            // currentTask is null when getNextChunk returned none. onChunkRunnableQuit is reached
            // from every exit of the loop.
            if (lastTask != null) {
                lastTask.OooO(false);
            }
            releaseConnection();
            // 通知处理器当前分块线程已结束
            downloadHandler.onChunkRunnableQuit(this);
        }
    }
}
