/*
 * Turns download engine events into status changes on a DownloadInfo, saves them through the
 * DownloadDao from DownloadComponentManager, and passes each status on to the task's listener
 * groups. The DownloadTask supplies the info, the MAIN, NOTIFICATION and SUB listener arrays and
 * the file saver, and refreshStores re-reads them when a status is sent. Callbacks such as
 * onPrepared, addBytes, pause and checkAndSave end in notifyStatus. notifyStatus stores the code,
 * tells SUB listeners, then either posts a Handler message or reports to the download queue.
 * Progress notifications are throttled by byte and time thresholds that onPrepared sets.
 */
package app.download2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.a;
import com.ss.android.socialbase.downloader.constants.b;
import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.constants.h;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.e;
import com.ss.android.socialbase.downloader.exception.f;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import download.status.DownloadStatus;

import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.FailureHandler;
import setupBrightnessWindow.ChunkHandler;
import setupBrightnessWindow.JsonSink;
import setupBrightnessWindow.SaveCallback;

import app.download.task.DownloadTask;
import app.settings.DownloadSettings;
import showFloatMessage.DownloadNotifier;
import download.util.ListenerNotifier;
import download.util.DownloadUtils;
import app.download.engine.AbsDownloadEngine;
import app.download.impl.RetryScheduler;
import app.download.log.DownloadLogger;

/**
 * 下载任务状态处理，将状态变化转发给监听器
 */
public class DownloadTaskHandler {
    public static final String TAG = "OooOo";

    /**
     * Receives status messages when MAIN or NOTIFICATION listeners qualify; if it is null,
     * notifyStatus always falls back to the download queue.
     */
    public final Handler handler;

    /**
     * Listener groups copied from the task by refreshStores. SUB listeners receive every code
     * through ListenerNotifier, while MAIN and NOTIFICATION only decide whether a Handler message
     * is posted.
     */
    public SparseArray<DownloadConfigListener> mainListeners;
    public SparseArray<DownloadConfigListener> notificationListeners;
    public SparseArray<DownloadConfigListener> subListeners;
    public final DownloadDao downloadDb;
    /**
     * Read once from the task's settings and false when the task has no DownloadInfo; it selects
     * the step order in the two file-exist completion methods.
     */
    public final boolean fixStartWithFileExist;

    public DownloadInfo downloadInfo;
    public FailureHandler chunkStore;
    public JsonSink fileSaver;

    public DownloadTask context;

    /**
     * Throttle thresholds set in onPrepared, with the time limit measured in uptime milliseconds.
     * Both are zero before onPrepared, so until then every progress update passes.
     */
    public long minUpdateBytes;
    public int maxUpdateCount;

    /**
     * Makes the first progress update after onPrepared store status 4 before notifyStatus runs.
     */
    public boolean isResuming = false;

    public volatile long lastUpdateTime = 0L;
    /**
     * Bytes counted since the last progress notification that passed; onChunkError and onFailed
     * also reset it to zero.
     */
    public final AtomicLong bytesSinceUpdate = new AtomicLong();
    public boolean hasUpdated = false;

    /**
     * refreshStores only reads the task, so it can run before handler and downloadDb are assigned.
     * The settings key is the info's o00Ooo value, the same key passed to the downloadDb calls.
     */
    public DownloadTaskHandler(DownloadTask downloadTask, Handler handler) {
        this.context = downloadTask;
        refreshStores();
        this.handler = handler;
        this.downloadDb = DownloadComponentManager.getCacheStore();

        DownloadInfo info = downloadTask.getDownloadInfo();
        if (info != null) {
            DownloadSettings settings = DownloadSettings.get(info.o00Ooo());
            this.fixStartWithFileExist = settings.getBoolean("fix_start_with_file_exist_update_error");
        } else {
            this.fixStartWithFileExist = false;
        }
    }

    private void dispatchStatus(int statusCode, BaseException exception) {
        notifyStatus(statusCode, exception, true);
    }

    /**
     * Stores the code on downloadInfo and notifies SUB listeners. It then posts a Handler message
     * (what = code, arg1 = o00Ooo, arg2 = task key, obj = exception) or reports the code to the
     * download queue, never both.
     */
    private void notifyStatus(int code, BaseException exception, boolean dispatch) {
        int oldStatus = downloadInfo.o0000OO0();

        // A progress code (4) that arrives while the stored status is -3 is dropped, so it cannot
        // overwrite that status or reach any listener.
        if (oldStatus == -3 && code == 4) {
            return;
        }

        refreshStores();

        if (code != 4 && DownloadStatus.shouldResetFlag(code)) {
            downloadInfo.o00OoO00(false);
            if (DownloadStatus.shouldClearCache(code)) {
                downloadInfo.o00Oo();
            }
        }

        if (!downloadInfo.o000O00()) {
            DownloadNotifier.showStatus(context, exception, code);
        }

        // 状态 6 记为 2，状态 -6 记为 -3
        if (code == 6) {
            // Only the stored value is remapped; listeners, the Handler message and the queue
            // still receive the original 6 or -6.
            downloadInfo.o00OOOoO(2);
        } else if (code == -6) {
            downloadInfo.o00OOOoO(-3);
        } else {
            downloadInfo.o00OOOoO(code);
        }

        // oldStatus was read before the update, so when the previous status was -3 or -1, each of
        // the three in-progress sub-states (delay retry, async handle, byte-invalid retry) is
        // moved to its finished value.
        if (oldStatus == -3 || oldStatus == -1) {
            if (downloadInfo.o0000O00() == h.DELAY_RETRY_DOWNLOADING) {
                downloadInfo.o0o0Oo(h.DELAY_RETRY_DOWNLOADED);
            }

            if (downloadInfo.OooOoo0() == a.ASYNC_HANDLE_DOWNLOADING) {
                downloadInfo.o00O00o(a.ASYNC_HANDLE_DOWNLOADED);
            }

            if (downloadInfo.Oooo00o() == b.BYTE_INVALID_RETRY_STATUS_DOWNLOADING) {
                downloadInfo.o00O0(b.BYTE_INVALID_RETRY_STATUS_DOWNLOADED);
            }
        }

        ListenerNotifier.dispatch(code, subListeners, true, downloadInfo, exception);

        // Cancel (-4) reaches SUB listeners only.
        if (code == -4) {
            return;
        }

        // MAIN listeners always get a posted message, while NOTIFICATION listeners get one only
        // when OooO0oO or o000O0 holds. Each post returns early, so the queue is told only when
        // nothing was posted.
        if (dispatch && handler != null) {
            SparseArray<DownloadConfigListener> mainArray = mainListeners;
            if (mainArray != null && mainArray.size() > 0) {
                handler.obtainMessage(code, downloadInfo.o00Ooo(), context.getTaskKey(), exception).sendToTarget();
                return;
            }

            SparseArray<DownloadConfigListener> notificationArray = notificationListeners;
            if (notificationArray != null && notificationArray.size() > 0 && (downloadInfo.OooO0oO() || downloadInfo.o000O0())) {
                handler.obtainMessage(code, downloadInfo.o00Ooo(), context.getTaskKey(), exception).sendToTarget();
                return;
            }
        }

        AbsDownloadEngine engine = DownloadComponentManager.getDownloadQueue();
        if (engine != null) {
            engine.onStatusChanged(downloadInfo.o00Ooo(), context.getTaskKey(), code);
        }
    }

    /**
     * Returns forceNotify, or false when the download is finished. Example: current 500 of total
     * 1000, throttle passed and o000o0OO false: notifyStatus(4) runs with dispatch false, so only
     * SUB listeners and the queue hear of it.
     */
    private boolean updateProgress(long now, boolean forceNotify) {
        long current = downloadInfo.Oooo0oO();

        long total = downloadInfo.o0000oO0();

        boolean shouldNotify = false;


        // When current equals total, only the progress is saved and no status is sent; a database
        // error is printed and swallowed.
        if (current == total) {
            try {
                downloadDb.onDownloadProgress(downloadInfo.o00Ooo(), downloadInfo.Oooo0oO());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        if (isResuming) {
            isResuming = false;
            downloadInfo.o00OOOoO(4);
        }

        boolean isForeground = downloadInfo.o000o0OO();

        if (isForeground && forceNotify) {
            shouldNotify = true;
        }

        notifyStatus(4, null, shouldNotify);

        return forceNotify;
    }

    /**
     * Saves the error, or deletes the task's stored data when the cause is SQLiteFullException or
     * when writing the error fails. It may then rewrite the exception for a missing network and
     * stores it on the info. Finally it dispatches -2 for exception type e and -1 otherwise, and
     * asks RetryScheduler to retry when retry_schedule is positive.
     */
    private void handleError(BaseException exception) {
        String msg = "handleError::" + exception
                + " \r\n" + Log.getStackTraceString(new Throwable());

        if (exception != null && exception.getCause() != null
                && exception.getCause() instanceof SQLiteFullException) {
            try {
                downloadDb.removeDownloadTaskData(downloadInfo.o00Ooo());
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                downloadDb.onDownloadError(downloadInfo.o00Ooo(), downloadInfo.Oooo0oO());
            } catch (SQLiteException e) {
                try {
                    downloadDb.removeDownloadTaskData(downloadInfo.o00Ooo());
                } catch (SQLiteException e2) {
                    e2.printStackTrace();
                }
            }
        }

        exception = checkNetworkError(exception);

        downloadInfo.oo0oOO0(exception);

        dispatchStatus(exception instanceof e ? -2 : -1,
                exception);

        DownloadSettings cfg = DownloadSettings.get(downloadInfo.o00Ooo());
        if (cfg.getInt("retry_schedule", 0) > 0) {
            RetryScheduler scheduler = RetryScheduler.getInstance();
            scheduler.scheduleRetry(downloadInfo);
        }
    }

    /**
     * Replaces the exception only when download_failed_check_net is 1 (the default), the error
     * counts as a network error, an app context exists and the network is unavailable. The new
     * BaseException uses 1013 when o000oOoo holds and 1049 otherwise, and keeps the original
     * message.
     */
    private BaseException checkNetworkError(BaseException exception) {
        BaseException result = exception;

        int netCheckEnabled = DownloadSettings.get(downloadInfo.o00Ooo()).getInt(
                "download_failed_check_net", 1);

        if (netCheckEnabled == 1) {
            if (DownloadUtils.isNetworkException(exception)) {
                Context ctx = DownloadComponentManager.getAppContext();

                if (ctx != null && !DownloadUtils.isNetworkAvailable(ctx)) {
                    boolean supportPause = downloadInfo.o000oOoo();

                    result = new BaseException(supportPause
                            ? 1013
                            : 1049,
                            exception.getErrorMessage());
                }
            }
        }

        return result;
    }

    private void handleFileExist(BaseException exception, boolean isRetry) {
        downloadDb.onDownloadRetry(downloadInfo.o00Ooo());

        dispatchStatus(isRetry
                        ? 7
                        : 5,
                exception);
    }

    // 按累计字节数和时间间隔节流进度通知
    private boolean shouldUpdateProgress(long currentTime) {
        boolean result = true;

        // The first call passes without resetting lastUpdateTime or bytesSinceUpdate, so the
        // second window is measured from time zero and normally passes too.
        if (!hasUpdated) {
            hasUpdated = true;
            return result;
        }

        long elapsed = currentTime - lastUpdateTime;
        long pending = bytesSinceUpdate.get();


        // An update is skipped only when both thresholds are unmet. Example: minUpdateBytes 65536
        // and maxUpdateCount 500, with 10000 bytes pending after 200 ms, gives false; after 600
        // ms, or with 70000 bytes pending, it gives true and starts a new window.
        if (pending < minUpdateBytes && elapsed < (long) maxUpdateCount) {
            result = false;
        }

        if (result) {
            lastUpdateTime = currentTime;
            bytesSinceUpdate.set(0L);
        }

        return result;
    }

    /**
     * If no CPU executor exists, the prepared record and the status-1 dispatch never happen,
     * although start has already stored status 1.
     */
    private void scheduleDownload() {
        Executor executor = DownloadComponentManager.getCpuExecutor();
        if (executor != null) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    getDownloadDb(DownloadTaskHandler.this).onDownloadPrepared(getDownloadInfo(DownloadTaskHandler.this).o00Ooo());
                    DownloadTaskHandler.dispatchStatus(DownloadTaskHandler.this,
                            1, null);
                }
            });
        }
    }

    /**
     * Runs after the file is saved under its target name. An interceptor failure goes to onError
     * instead of completing. Otherwise it clears two flags, dispatches -3, then records completion
     * and deletes chunk and segment rows. A Throwable after the -3 dispatch becomes error 1008, so
     * listeners can see -3 followed by an error status.
     */
    private void completeSave() {
        try {
            DownloadLogger.debug(TAG, "saveFileAsTargetName onSuccess");
            try {
                applyInterceptors();
            } catch (BaseException e) {
                onError(e);
                return;
            }

            downloadInfo.o00oOOo(false);
            downloadInfo.o00OOooO(false);
            dispatchStatus(-3, null);
            downloadDb.onDownloadCompleted(downloadInfo.o00Ooo(), downloadInfo.o0000oO0());
            downloadDb.removeAllChunks(downloadInfo.o00Ooo());
            downloadDb.removeSegments(downloadInfo.o00Ooo());
        } catch (Throwable t) {
            onError(new BaseException(
                    1008, DownloadUtils.buildErrorMessage(t, "onCompleted")
            ));
        }
    }

    /**
     * With a null context the previous values stay in place.
     */
    private void refreshStores() {
        if (context != null) {
            downloadInfo = context.getDownloadInfo();
            mainListeners = context.getGroupListeners(g.MAIN);
            notificationListeners = context.getGroupListeners(g.NOTIFICATION);
            subListeners = context.getGroupListeners(g.SUB);
            chunkStore = context.getRetryPolicy();
            fileSaver = context.getThreadPoolProvider();
        }
    }

    /**
     * With no handlers nothing is dispatched or saved. Otherwise it dispatches 11, saves the info,
     * and lets each accepting ChunkHandler modify it, saving after each one. The first failure
     * stops the loop: a BaseException is rethrown as is, and any other Throwable becomes code
     * 1071.
     */
    private void applyInterceptors() throws BaseException {
        List<ChunkHandler> handlers = context.getListeners();

        if (handlers.isEmpty()) {
            return;
        }

        DownloadInfo info = downloadInfo;

        dispatchStatus(11, null);

        downloadDb.updateDownloadInfo(info);

        for (ChunkHandler handler : handlers) {
            try {
                if (handler.canHandle(info)) {
                    handler.handle(info);
                    downloadDb.updateDownloadInfo(info);
                }
            } catch (BaseException e2) {
                throw e2;
            } catch (Throwable t) {
                throw new BaseException(1071, t);
            }
        }
    }

    /**
     * Same steps as onFailed, but notifies 10 on retry and 9 otherwise instead of 7 and 5.
     */
    public void onChunkError(com.ss.android.socialbase.downloader.model.b segment, BaseException exception, boolean isRetry) {
        downloadInfo.o00O0Ooo(false);

        bytesSinceUpdate.set(0L);

        downloadDb.onDownloadRetry(downloadInfo.o00Ooo());

        notifyStatus(isRetry
                        ? 10
                        : 9,
                exception,
                true);
    }

    /**
     * Skipped when OooO0oo holds; status 1 is stored at once, and the database write and dispatch
     * are left to scheduleDownload.
     */
    public void start() {
        if (downloadInfo.OooO0oo()) {
            return;
        }

        downloadInfo.o00OOOoO(1);
        scheduleDownload();
    }

    /**
     * Stores size and type, and takes filePath only when the info has no o000OOo value yet. It
     * saves the connection data (errors swallowed), dispatches 3, derives the throttle from total
     * bytes, and marks the next progress update as resuming.
     */
    public void onPrepared(long totalBytes, String mimeType, String filePath) {
        downloadInfo.o00Oo00(totalBytes);
        downloadInfo.o00Oo0O(mimeType);

        if (!TextUtils.isEmpty(filePath) && TextUtils.isEmpty(downloadInfo.o000OOo())) {
            downloadInfo.o00OO0o0(filePath);
        }

        try {
            downloadDb.onDownloadConnected(downloadInfo.o00Ooo(), totalBytes, mimeType, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dispatchStatus(3, null);

        minUpdateBytes = downloadInfo.o0OO00O(totalBytes);
        maxUpdateCount = downloadInfo.oo0o0Oo();

        isResuming = true;

        RetryScheduler scheduler = RetryScheduler.getInstance();
        scheduler.resumeRetry();
    }

    public void onError(BaseException exception) {
        downloadInfo.o00O0Ooo(false);

        handleError(exception);
    }

    public void onFailed(BaseException exception, boolean isRetry) {
        downloadInfo.o00O0Ooo(false);

        bytesSinceUpdate.set(0L);

        handleFileExist(exception, isRetry);
    }

    /**
     * Finishes with an existing file named targetName, and an interceptor failure throws before -3
     * in both orders. With fixStartWithFileExist, the rename and interceptors come first and the
     * final save also stores the o00OOooO flag. Otherwise the info is saved before the rename, and
     * the flag reaches the database only through interceptor saves.
     */
    public void onCompleteForFileExist(String targetName) throws BaseException {
        DownloadLogger.debug(TAG, "onCompleteForFileExist existTargetFileName is " + targetName + " but curName is " + downloadInfo.o000OOo());

        if (fixStartWithFileExist) {
            DownloadUtils.renameToTarget(downloadInfo, targetName);
            applyInterceptors();
            downloadInfo.o00OOooO(true);
            dispatchStatus(-3, null);
            downloadDb.updateDownloadInfo(downloadInfo);
        } else {
            downloadDb.updateDownloadInfo(downloadInfo);
            DownloadUtils.renameToTarget(downloadInfo, targetName);
            downloadInfo.o00OOooO(true);
            applyInterceptors();
            dispatchStatus(-3, null);
        }
    }

    /**
     * The branches differ only in one extra updateDownloadInfo, made after the chunks are removed
     * and before the segments are removed.
     */
    public void completeForFileExist() throws BaseException {
        if (fixStartWithFileExist) {
            applyInterceptors();
            DownloadLogger.debug(TAG, "onCompleteForFileExist");
            downloadInfo.o00OOooO(true);
            dispatchStatus(-3, null);
            downloadDb.onDownloadCompleted(downloadInfo.o00Ooo(), downloadInfo.o0000oO0());
            downloadDb.removeAllChunks(downloadInfo.o00Ooo());
            downloadDb.updateDownloadInfo(downloadInfo);
            downloadDb.removeSegments(downloadInfo.o00Ooo());
        } else {
            applyInterceptors();
            DownloadLogger.debug(TAG, "onCompleteForFileExist");
            downloadInfo.o00OOooO(true);
            dispatchStatus(-3, null);
            downloadDb.onDownloadCompleted(downloadInfo.o00Ooo(), downloadInfo.o0000oO0());
            downloadDb.removeAllChunks(downloadInfo.o00Ooo());
            downloadDb.removeSegments(downloadInfo.o00Ooo());
        }
    }

    /**
     * Adds count to both the throttle window and the info's byte total, and returns whether this
     * call passed the throttle (always false once current equals total).
     */
    public boolean addBytes(long count) {
        bytesSinceUpdate.addAndGet(count);

        downloadInfo.o000O0O(count);

        long now = SystemClock.uptimeMillis();
        boolean shouldNotify = shouldUpdateProgress(now);

        return updateProgress(now, shouldNotify);
    }

    /**
     * When OooO0oo holds, only OooOO0 runs and nothing is saved or dispatched. Otherwise 6 is
     * dispatched when o000OoOO holds, then 2 follows, and both are stored as 2.
     */
    public void pause() {
        if (downloadInfo.OooO0oo()) {
            downloadInfo.OooOO0();
            return;
        }

        downloadDb.onDownloadIntercepted(downloadInfo.o00Ooo());

        if (downloadInfo.o000OoOO()) {
            dispatchStatus(6, null);
        }

        dispatchStatus(2, null);
    }

    public void onCancel() {
        dispatchStatus(-4, null);
    }

    /**
     * Status -2 is stored before the database write, so it is in place even when that write's
     * SQLiteException is printed and ignored.
     */
    public void onPauseDelete() {
        downloadInfo.o00OOOoO(-2);

        try {
            downloadDb.onDownloadPaused(downloadInfo.o00Ooo(), downloadInfo.Oooo0oO());
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        dispatchStatus(-2, null);
    }

    public void onBeforeRetry() {
        downloadInfo.o00OOOoO(-7);

        try {
            downloadDb.onDownloadCanceled(downloadInfo.o00Ooo());
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        dispatchStatus(-7, null);
    }

    /**
     * Unless o000o00O holds, current must equal total (else 1027) and total must be positive (else
     * 1044); current must always be positive (else 1026). Example: current 0 and total 0 pass the
     * equality check but fail with 1026. A successful save ends in completeSave, a failed one in
     * onError.
     */
    public void checkAndSave() {
        downloadInfo.o00O0Ooo(false);

        if (!downloadInfo.o000o00O() && downloadInfo.Oooo0oO() != downloadInfo.o0000oO0()) {
            DownloadLogger.debug(TAG, downloadInfo.OoooOoO());
            onError(new f(1027,
                    "current bytes is not equals to total bytes, bytes changed with process : "
                            + downloadInfo.Oooo00o()));
            return;
        }

        if (downloadInfo.Oooo0oO() <= 0) {
            DownloadLogger.debug(TAG, downloadInfo.OoooOoO());
            onError(new f(1026,
                    "curBytes is 0, bytes changed with process : "
                            + downloadInfo.Oooo00o()));
        } else if (!downloadInfo.o000o00O() && downloadInfo.o0000oO0() <= 0) {
            DownloadLogger.debug(TAG, downloadInfo.OoooOoO());
            onError(new f(1044,
                    "TotalBytes is 0, bytes changed with process : "
                            + downloadInfo.Oooo00o()));
        } else {
            DownloadLogger.debug(TAG, downloadInfo.o000OOo() + " onCompleted start save file as target name");

            JsonSink saver = fileSaver;
            DownloadTask task = context;

            // The live task's saver is preferred; fileSaver is used only when context is null.
            if (task != null) {
                saver = task.getThreadPoolProvider();
            }

            DownloadUtils.saveAsTarget(downloadInfo, saver, new SaveCallback() {

                @Override
                public void onFailed(BaseException exception) {
                    DownloadLogger.debug(getTag(),
                            "saveFileAsTargetName onFailed : " + (exception != null ? exception.getErrorMessage() : ""));

                    DownloadTaskHandler.this.onError(exception);
                }

                @Override
                public void onSuccess() {
                    completeDownload(DownloadTaskHandler.this);
                }
            });
        }
    }

    /**
     * Stores 8 and the async waiting state, then reports only to the download queue, with no
     * listener or database call.
     */
    public void onWaiting() {
        downloadInfo.o00OOOoO(8);
        downloadInfo.o00O00o(a.ASYNC_HANDLE_WAITING);

        AbsDownloadEngine engine = DownloadComponentManager.getDownloadQueue();

        if (engine != null) {
            engine.onStatusChanged(downloadInfo.o00Ooo(), context.getTaskKey(), 8);
        }
    }

    /**
     * Static accessors used by the anonymous Runnable and SaveCallback above.
     */
    public static DownloadInfo getDownloadInfo(DownloadTaskHandler taskHandler) {
        return taskHandler.downloadInfo;
    }

    public static void dispatchStatus(DownloadTaskHandler taskHandler, int status, BaseException exception) {
        taskHandler.dispatchStatus(status, exception);
    }

    public static DownloadDao getDownloadDb(DownloadTaskHandler taskHandler) {
        return taskHandler.downloadDb;
    }

    public static void completeDownload(DownloadTaskHandler taskHandler) {
        taskHandler.completeSave();
    }

    public static String getTag() {
        return TAG;
    }
}
