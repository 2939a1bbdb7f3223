package app.download.handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ad download chain's one worker thread: its calls run in the order they are made.
 */
public class DownloadExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
