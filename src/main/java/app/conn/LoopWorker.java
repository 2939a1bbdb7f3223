package app.conn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A named worker thread with its own Looper. start() runs runLoop() once on the new thread and
 * then keeps the thread serving the messages posted to handler, which go to handleMessage().
 * It is not a Thread itself, so subclasses may override stop().
 */
public abstract class LoopWorker {
    public String name;
    public HandlerThread thread;
    public Handler handler;

    public LoopWorker(String name) {
        this.name = name;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Does nothing while the worker is alive. The handler is ready when this returns.
     */
    public synchronized void start() {
        if (isAlive()) {
            return;
        }
        thread = new HandlerThread(name);
        thread.start();
        NetworkProxy.getInstance().registerThread(thread);
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LoopWorker.this.handleMessage(msg);
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        });
    }

    public synchronized boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    /**
     * Quits the looper once the messages already due have run; delayed ones are dropped. The
     * worker counts as not alive from here on and can be started again.
     */
    public synchronized void stop() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }

    /**
     * Drops every pending message and callback, then stops.
     */
    public void shutdown() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stop();
    }

    /**
     * The worker's job, run once on its thread after start().
     */
    public abstract void runLoop();

    public void handleMessage(Message msg) {
    }
}
