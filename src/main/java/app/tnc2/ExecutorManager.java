/*
 * Lazily creates one shared thread pool of at most two workers for the config code.
 */
package app.tnc2;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The config code's shared worker pool.
 */
public class ExecutorManager {
    public static ExecutorManager instance;
    public final ThreadPoolExecutor executor;

    public ExecutorManager() {
        // Two threads and an unbounded queue, so extra tasks wait instead of being rejected. With
        // core time-out on, idle threads exit after 20 seconds.
        executor = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized ExecutorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExecutorManager();
        }
        return instance;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }
}
