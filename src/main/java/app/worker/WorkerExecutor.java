package app.worker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for work handed off from the caller's thread.
 */
public class WorkerExecutor {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory("Download_Worker", true));

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
