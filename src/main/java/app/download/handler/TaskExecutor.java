package app.download.handler;

import android.os.AsyncTask;

/**
 * Runs the chain's async tasks on the shared pool.
 */
public class TaskExecutor {
    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task, Object[] params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
