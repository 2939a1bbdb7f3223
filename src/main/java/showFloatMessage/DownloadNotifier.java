/*
 * Builds a JSON event from a download's info, error and status, and sends it on. notifyStatus
 * writes the event to the debug log, then hands it to the given JsonSink, or to
 * DownloadComponentManager's stats reporter if no sink is given. The task-based methods use the
 * task's getThreadPoolProvider result as the sink and the task's DownloadInfo as the info. The
 * failure and exception variants follow the same path. Request and read reports only go to the
 * debug log.
 */
package showFloatMessage;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

import app.download.log.DownloadLogger;
import app.download.task.DownloadTask;
import app.download2.DownloadComponentManager;
import app.network.download.Connection;
import app.settings.DownloadSettings;
import setupBrightnessWindow.JsonSink;

/**
 * Reports the downloader's events: a download's status and error go, as JSON, to the task's
 * monitor or else to the stats reporter; requests and reads go to the log.
 */
public class DownloadNotifier {
    public static final String TAG = "DownloadNotifier";

    /**
     * Status is put first; the download fields are added only when info is non-null, and the error
     * fields only when e is non-null. If any put throws, the rest is skipped and the event built
     * so far is returned.
     */
    public static JSONObject buildEvent(DownloadInfo info, BaseException e, int status) {
        JSONObject event = new JSONObject();
        try {
            event.put("status", status);
            if (info != null) {
                event.put("download_id", info.o00Ooo());
                event.put("url", info.o0000ooO());
                event.put("name", info.o000OOo());
                event.put("cur_bytes", info.Oooo0oO());
                event.put("total_bytes", info.o0000oO0());
            }
            if (e != null) {
                event.put("error_code", e.getErrorCode());
                event.put("error_msg", e.getErrorMessage());
            }
        } catch (Exception ignored) {
        }
        return event;
    }

    /**
     * When a monitor is given, the stats reporter never sees the event.
     */
    public static void notifyStatus(JsonSink monitor, DownloadInfo info, BaseException e, int status) {
        JSONObject event = buildEvent(info, e, status);
        DownloadLogger.debug(TAG, event.toString());
        if (monitor != null) {
            monitor.setJson(event);
        } else {
            StatsReporter reporter = DownloadComponentManager.getStatsReporter();
            if (reporter != null) {
                reporter.report(event);
            }
        }
    }

    /**
     * With a null reporter the event is dropped, and it is not logged either.
     */
    public static void notifyStatus(StatsReporter reporter, DownloadInfo info, BaseException e, int status) {
        if (reporter != null) {
            reporter.report(buildEvent(info, e, status));
        }
    }

    /**
     * Goes straight to notifyStatus, so nothing here treats a failure differently from any other
     * status.
     */
    public static void notifyFailed(JsonSink monitor, DownloadInfo info, BaseException e, int status) {
        notifyStatus(monitor, info, e, status);
    }

    public static void notifyException(JsonSink monitor, DownloadInfo info, BaseException e, int status) {
        notifyStatus(monitor, info, e, status);
    }

    public static void reportFailure(JsonSink monitor, DownloadInfo info, BaseException e, int status) {
        notifyStatus(monitor, info, e, status);
    }

    /**
     * A null task is ignored. If the task's getThreadPoolProvider returns null, the event falls
     * through to the stats reporter.
     */
    public static void notifyTask(DownloadTask task, BaseException e, int status) {
        if (task != null) {
            notifyStatus(task.getThreadPoolProvider(), task.getDownloadInfo(), e, status);
        }
    }

    public static void showStatus(DownloadTask task, BaseException e, int status) {
        // Sends only errors or negative statuses: status -1 with no exception is sent, but status
        // 3 with no exception is not.
        if (task != null && (e != null || status < 0)) {
            notifyStatus(task.getThreadPoolProvider(), task.getDownloadInfo(), e, status);
        }
    }

    public static void reportRequest(Connection response, String url, String hostIp, long duration, String method,
                                     int netLib, Exception error, DownloadInfo info) {
        // -1 stands for either no response or a code that could not be read.
        int code = -1;
        try {
            code = response == null ? -1 : response.getResponseCode();
        } catch (Exception ignored) {
        }
        DownloadLogger.debug(TAG, method + " " + url + " ip=" + hostIp + " lib=" + netLib + " code=" + code
                + " ms=" + duration + (error == null ? "" : " error=" + error));
    }

    public static void onResponseHandled(DownloadSettings settings, DownloadInfo info, String url, Connection source,
                                         boolean paused, boolean stopped, BaseException error, long bytes,
                                         long totalNanos, boolean monitored, long readNanos, long writeNanos,
                                         long syncNanos, Object extra) {
        // totalNanos / 1000000 gives whole milliseconds, so 2,500,000 ns is logged as 2 ms.
        DownloadLogger.debug(TAG, "read " + bytes + " bytes of " + url + " in " + totalNanos / 1000000 + " ms"
                + (paused ? " paused" : "") + (stopped ? " stopped" : "") + (error == null ? "" : " error=" + error));
    }
}
