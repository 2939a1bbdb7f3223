/*
 * Pairs a download task with the key DownloadManager stores it under.
 */
package download.task;

public class DownloadEntry {
    public DownloadTask task;
    public String key;

    public DownloadEntry(String key , DownloadTask task) {
        this.key = key;
        this.task = task;
    }

    public DownloadTask getTask() {
        return task;
    }

    public String getKey() {
        return key;
    }
}
