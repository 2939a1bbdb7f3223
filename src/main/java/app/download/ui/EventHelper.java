package app.download.ui;

/**
 * Runs a click's start once the task it begins is known; in reserve mode the callbacks skip their
 * start (the reserve flow has the click).
 */
public class EventHelper {
    private final DownloadHandler handler;
    private volatile boolean reserveMode;
    private TaskParams task;

    public EventHelper(DownloadHandler handler) {
        this.handler = handler;
    }

    public void beginTask(TaskParams params) {
        this.task = params;
        this.reserveMode = false;
    }

    /** The callback runs on the controller's handler, after the messages already queued. */
    public void waitAndCallback(int downloadId, long currentBytes, long totalBytes, final DownloadController.ActionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCallback();
            }
        });
    }

    public boolean isReserveMode() {
        return reserveMode;
    }

    public void setReserveMode(boolean reserveMode) {
        this.reserveMode = reserveMode;
    }
}
