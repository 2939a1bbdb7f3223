package cartoon;

import java.util.concurrent.LinkedBlockingQueue;

/** The page loader's second thread: it runs the tasks handed to it, one at a time, until quit. */
public class DispatchThread extends Thread {
    public final LinkedBlockingQueue<DispatchTask> tasks = new LinkedBlockingQueue<>();
    public volatile boolean quit;

    public DispatchThread() {
        super("---Cartoon Dispatch Thread");
        setDaemon(true);
    }

    public void enqueue(DispatchTask task) {
        tasks.add(task);
    }

    public void quit() {
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!quit) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One task: a page has been downloaded and is being decoded. */
    public static class DispatchTask implements Runnable {
        public final long time = System.currentTimeMillis();

        @Override
        public void run() {
        }
    }
}
