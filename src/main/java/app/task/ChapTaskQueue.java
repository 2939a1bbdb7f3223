package app.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a group of chapter jobs, one after another (or all at once when parallel), and tells its
 * callback when every job has ended. A job that fails does not stop the group. Jobs added after a
 * run form the next group.
 */
public class ChapTaskQueue {
    public interface TaskGroupCallback {
        void onFinish();

        void onCancel();
    }

    public final List<ChapTask> tasks = new ArrayList<>();
    public boolean parallel = true;
    public TaskGroupCallback callback;
    public int next;
    public int pending;
    public boolean cancelled;

    public synchronized void add(ChapTask task) {
        tasks.add(task);
        task.addListener(new DownloadListener() {
            @Override
            public void onResult(ChapTask done, boolean success, Object data) {
                onTaskDone();
            }
        });
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public void setCallback(TaskGroupCallback callback) {
        this.callback = callback;
    }

    /** Starts the group's jobs; an empty group finishes at once. */
    public void start() {
        List<ChapTask> toStart = new ArrayList<>();
        synchronized (this) {
            cancelled = false;
            pending = tasks.size() - next;
            if (pending <= 0) {
                toStart = null;
            } else if (parallel) {
                toStart.addAll(tasks.subList(next, tasks.size()));
                next = tasks.size();
            } else {
                toStart.add(tasks.get(next++));
            }
        }
        if (toStart == null) {
            finish();
            return;
        }
        for (ChapTask task : toStart) {
            task.start();
        }
    }

    private void onTaskDone() {
        ChapTask nextTask = null;
        boolean done;
        synchronized (this) {
            if (cancelled || pending <= 0) {
                return;
            }
            pending--;
            done = pending == 0;
            if (pending > 0 && !parallel) {
                nextTask = tasks.get(next++);
            }
        }
        if (nextTask != null) {
            nextTask.start();
        } else if (done) {
            finish();
        }
    }

    private void finish() {
        synchronized (this) {
            tasks.clear();
            next = 0;
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Cancels the jobs not yet ended; the callback hears onCancel. */
    public void cancel() {
        List<ChapTask> running;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            running = new ArrayList<>(tasks);
            tasks.clear();
            next = 0;
            pending = 0;
        }
        for (ChapTask task : running) {
            task.cancel();
        }
        if (callback != null) {
            callback.onCancel();
        }
    }
}
