package app.download.epub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.task.ChapTask;
import app.task.DownloadListener;

/**
 * The base of the serialized-EPUB download jobs: its status and listeners, and the steps that a
 * job overrides (onStart, onPause, onRestart, onDestroy). A job ends once: onComplete (or finish)
 * tells the listeners of success, onError (or onFailed) of failure.
 */
public abstract class DownloadTask implements ChapTask {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_DONE = 4;
    public static final int STATUS_CANCELLED = 5;

    public volatile int status = STATUS_IDLE;
    public final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /** The one listener, in place of any before. */
    public void setListener(DownloadListener listener) {
        listeners.clear();
        addListener(listener);
    }

    @Override
    public void addListener(DownloadListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void start() {
        status = STATUS_RUNNING;
        onStart();
    }

    public void pause() {
        status = STATUS_PAUSED;
        onPause();
    }

    @Override
    public void cancel() {
        status = STATUS_CANCELLED;
        onDestroy();
    }

    public void restart() {
        status = STATUS_RUNNING;
        onRestart();
    }

    public void finish() {
        onComplete();
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onComplete() {
        onComplete(null);
    }

    /** Success with a result (a request's body or file). */
    public void onComplete(Object result) {
        status = STATUS_DONE;
        for (DownloadListener listener : listeners) {
            listener.onResult(this, true, result);
        }
    }

    public void onFailed() {
        onError(null);
    }

    public void onError(Object error) {
        status = STATUS_FAILED;
        for (DownloadListener listener : listeners) {
            listener.onResult(this, false, error);
        }
    }

    public String getTaskName() {
        return getClass().getSimpleName() + "_" + getBookId();
    }

    /** The job's key in the download manager. */
    public String getTaskKey() {
        return getTaskName();
    }

    public int getBookId() {
        return 0;
    }
}
