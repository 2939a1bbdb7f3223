package download.status;

/**
 * The download status codes: 1 prepared, 2 started, 3 connected, 4 downloading, 5 retrying,
 * 7 retrying after a delay, 8 waiting, 11 intercepted; -1 failed, -2 paused, -3 finished,
 * -4 canceled, -7 waiting to retry.
 */
public class DownloadStatus {
    /** Running or about to run. */
    public static boolean isActive(int status) {
        return status == 1 || status == 2 || status == 3 || status == 4 || status == 5 || status == 7 || status == 8
                || status == 11;
    }

    public static boolean isDownloading(int status) {
        return isActive(status);
    }

    public static boolean isFailedStatus(int status) {
        return status == -1 || status == -7;
    }

    /** Not finished: neither finished nor canceled. */
    public static boolean isUnfinishedStatus(int status) {
        return status != -3 && status != -4 && status != 0;
    }

    /** The end of a run (finished, failed, paused, canceled) ends its flushed state. */
    public static boolean shouldResetFlag(int status) {
        return status < 0;
    }

    /** A new run from the start (canceled) drops the bytes counted so far. */
    public static boolean shouldClearCache(int status) {
        return status == -4;
    }
}
