package util;

import executor.BackgroundExecutor;

/**
 * Runs work off the main thread, on the app's background executor.
 */
public class ThreadUtils {
    public static void execute(Runnable task) {
        BackgroundExecutor.execute(task);
    }
}
