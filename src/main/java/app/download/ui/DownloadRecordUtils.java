package app.download.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.download.event.DownloadRecord;

/**
 * Keeps the latest record of each download and shapes its progress.
 */
public class DownloadRecordUtils {
    public static final Map<Long, DownloadRecord> records = new ConcurrentHashMap<>();

    public static void saveRecord(DownloadRecord record) {
        if (record != null && record.downloadId >= 0) {
            records.put(record.downloadId, record);
        }
    }

    /** The percent, kept within 0 to 100. */
    public static int formatProgress(int downloadId, int progress) {
        return Math.max(0, Math.min(100, progress));
    }
}
