/*
 * Lazily creates one shared background HandlerThread and a Handler on its looper, using
 * double-checked locking on the class; getHandler runs the same creation when no handler exists
 * yet.
 */
package app.monitor.core;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundThreads {

    public static volatile HandlerThread thread;
    public static volatile Handler handler;
    public static volatile Handler secondaryHandler;
    public static HandlerThread getThread() {
        if (thread == null) {
            synchronized (BackgroundThreads.class) {
                if (thread == null) {
                    HandlerThread t = new HandlerThread("default_npth_thread");
                    t.start();
                    // The handler is assigned before the volatile thread field is published, so a
                    // caller that sees a non-null thread also sees the handler.
                    handler = new Handler(t.getLooper());
                    thread = t;
                }
            }
        }
        return thread;
    }

    public static Handler getHandler() {
        if (handler == null) {
            getThread();
        }
        return handler;
    }

}
