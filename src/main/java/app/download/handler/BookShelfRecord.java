/*
 * Runs set-up work on the chain's single worker thread and lets a caller block until everything
 * posted before has finished.
 */
package app.download.handler;

/**
 * The chain's background queue for set-up work; flush waits until what is queued has run.
 */
public class BookShelfRecord {
    private static final BookShelfRecord INSTANCE = new BookShelfRecord();

    public static BookShelfRecord getInstance() {
        return INSTANCE;
    }

    public void post(Runnable runnable) {
        DownloadExecutor.execute(runnable);
    }

    public void flush() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        // A marker task: the executor has one thread, so it runs only after all earlier tasks, and
        // flush called from a task on that queue would wait forever.
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // The flag is tested in a loop because the marker may run before wait starts; an
            // interrupt ends the wait early.
            while (!ran[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
