package app.task;

/**
 * A chapter job that can be queued: started, cancelled, and watched by listeners.
 */
public interface ChapTask {
    void start();

    void cancel();

    void addListener(DownloadListener listener);
}
