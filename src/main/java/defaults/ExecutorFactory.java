/*
 * Makes a fixed pool of four threads, each named "ImageLoader" and a daemon, so idle threads don't
 * keep the process alive; tasks beyond four wait in the pool's queue.
 */
package defaults;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The image loader's default threads.
 */
public class ExecutorFactory {
    public static ExecutorService create() {
        return Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ImageLoader");
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
