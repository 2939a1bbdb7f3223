package app.notification;

import android.util.SparseArray;

/**
 * Keeps which downloads show their progress in the notification bar, with the caller's tag.
 */
public class NotificationManager {
    public static final NotificationManager instance = new NotificationManager();
    public final SparseArray<String> progressTags = new SparseArray<>();

    public static NotificationManager getInstance() {
        return instance;
    }

    public synchronized void showProgress(int downloadId, String tag) {
        progressTags.put(downloadId, tag);
    }
}
