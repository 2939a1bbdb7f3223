/*
 * Pairs a DownloadTask with the string key TaskManager uses to store and look it up.
 */
package app.download3;

public class TaskEntry {

    public DownloadTask mTask;

    public String mKey;

    public TaskEntry(String key, DownloadTask task) {
        this.mKey = key;
        this.mTask = task;
    }

    public DownloadTask getTask() {
        return mTask;
    }

    public String getKey() {
        return mKey;
    }

}
