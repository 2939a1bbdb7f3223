/*
 * Writes one info line per segment read through DownloadLogger, but only when the download's
 * settings turn the check on.
 */
package app.download.monitor;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download.log.DownloadLogger;
import app.network.download.Connection;
import app.settings.DownloadSettings;

/**
 * Logs each segment read of a download that monitors its reads ("monitor_download_connect").
 */
public class DownloadMonitor {
    public static void notifyChunkDone(DownloadSettings settings, DownloadInfo info, String url, String ip, String realIp,
                                       boolean interrupted, Connection connection, BaseException error, long bytes, long nanos) {
        // Any value above 0 enables it; the default 0 keeps it off.
        if (settings.getInt("monitor_download_connect", 0) > 0) {
            // Integer division turns nanoseconds into whole milliseconds, e.g. 2,500,000 ns logs
            // as 2 ms.
            DownloadLogger.info("DownloadMonitor", "read " + bytes + " bytes of " + url + " from " + ip + " in "
                    + nanos / 1000000 + " ms" + (interrupted ? " interrupted" : "") + (error == null ? "" : " error=" + error));
        }
    }
}
