package app.core;

import android.os.Handler;

/**
 * Work that runs on a given handler's thread; execute() posts it there.
 */
public abstract class HandlerTask implements Runnable {
    public final Runnable next;
    public final Handler handler;

    public HandlerTask(Runnable next, Handler handler) {
        this.next = next;
        this.handler = handler;
    }

    public void execute() {
        handler.post(this);
    }
}
