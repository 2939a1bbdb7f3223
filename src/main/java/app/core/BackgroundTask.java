package app.core;

import executor.BackgroundExecutor;

/**
 * A piece of work that start() hands to the app's background executor.
 */
public class BackgroundTask {
    public final Runnable task;

    public BackgroundTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        BackgroundExecutor.execute(task);
    }
}
