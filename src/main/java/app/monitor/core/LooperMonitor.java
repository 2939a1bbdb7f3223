/*
 * Hooks the main Looper's message logging to time each dispatched message and to run scheduled
 * tasks at offsets from each dispatch's start on the background thread. The replacement Printer
 * recognizes the Looper's start and finish lines, passes them to the registered start and finish
 * printers, then to the printer installed before it. A dispatch start posts message 0 and a finish
 * posts message 1 to a handler on BackgroundThreads's thread, where handleMessage walks the
 * delayed-task table in key order and schedules message 2 for each next offset. Creating the
 * singleton installs the hook.
 */
package app.monitor.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Printer;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import app.monitor.common.Utils.LogUtil;

public class LooperMonitor implements Handler.Callback {
    public long startTime;
    public long finishTime;
    public boolean traceStarted;
    public int dispatchIndex = 0;
    public Handler h;
    /**
     * Maps an offset in milliseconds from dispatch start to the tasks due then; key 0 runs right
     * at the start and Integer.MAX_VALUE runs at dispatch finish.
     */
    public final SparseArray<List<Runnable>> delayedTasks = new SparseArray<>();
    public static LooperMonitor instance;
    /**
     * The printer that was on the main Looper before install, or null if there was none or it was
     * already dispatchPrinter.
     */
    public static Printer originalPrinter;

    public static final Printer dispatchPrinter = new Printer() {
        @Override
        public void println(String x) {
            if (x == null) {
                return;
            }
            if (x.startsWith(">>>>> Dispatching")) {
                LooperMonitor.getInstance().onDispatchStart(x);
            } else if (x.startsWith("<<<<< Finished")) {
                LooperMonitor.getInstance().onDispatchFinish(x);
            }
            // Skips forwarding when the saved printer is dispatchPrinter itself, which would
            // otherwise recurse without end.
            if (LooperMonitor.getOriginalPrinter() != null && LooperMonitor.getOriginalPrinter() != LooperMonitor.getDispatchPrinter()) {
                LooperMonitor.getOriginalPrinter().println(x);
            }
        }
    };
    public final List<Printer> startPrinters = new LinkedList<>();
    public final List<Printer> finishPrinters = new LinkedList<>();
    public static Printer getOriginalPrinter() {
        return originalPrinter;
    }

    public static Printer getDispatchPrinter() {
        return dispatchPrinter;
    }

    /**
     * A throwing task stops the rest of the batch, and the error is only logged.
     */
    public static void runTasks(List<? extends Runnable> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        try {
            for (Runnable task : tasks) {
                task.run();
            }
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }

    /**
     * Shares the monitor lock with addStartPrinter and addFinishPrinter. A throwing printer
     * stops the remaining printers for this line.
     */
    private synchronized void dispatchPrinters(List<? extends Printer> printers, String x) {
        if (printers == null || printers.isEmpty()) {
            return;
        }
        try {
            for (Printer printer : printers) {
                printer.println(x);
            }
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }
    
    /** 通过反射取主线程 Looper 当前的 mLogging */
    private Printer getLoggingPrinter() {
        try {
            Field result = Class.forName("android.os.Looper").getDeclaredField("mLogging");
            result.setAccessible(true);
            // mLogging is a private field read reflectively; any failure returns null, leaving
            // println nothing to chain to.
            return (Printer) (result.get(Looper.getMainLooper()));
        } catch (Exception e) {
            LogUtil.logWarning(e);
        }
        return null;
    }
    
    public LooperMonitor() {
        HandlerThread ht = BackgroundThreads.getThread();
        // Handler messages are handled on the shared background thread, so delayed tasks never run
        // on the main thread.
        h = new Handler(ht.getLooper(), this);
        install();
    }

    public boolean installed = false;

    public void install() {
        if (installed) {
            return;
        }
        installed = true;
        originalPrinter = getLoggingPrinter();
        // If the hook is already in place, clearing the saved printer keeps dispatchPrinter from
        // chaining to itself.
        if (originalPrinter == getDispatchPrinter()) {
            originalPrinter = null;
        }
        // From here on, every main-thread message produces a start line and a finish line through
        // dispatchPrinter.
        Looper.getMainLooper().setMessageLogging(getDispatchPrinter());
    }

    public synchronized void addStartPrinter(Printer p) {
        startPrinters.add(p);
    }

    public synchronized void addFinishPrinter(Printer p) {
        finishPrinters.add(p);
    }

    /**
     * Creating the instance also installs the hook, so the first call from any thread replaces the
     * main Looper's printer.
     */
    public static LooperMonitor getInstance() {
        if (instance == null) {
            synchronized (LooperMonitor.class) {
                if (instance == null) {
                    instance = new LooperMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * The first dispatch seen sets MAIN_THREAD_EXP once; each dispatch records its start time as
     * the base for task offsets and then posts message 0.
     */
    public void onDispatchStart(String x) {
        if (!this.traceStarted) {
            CrashFlags.addFlags(CrashFlags.MAIN_THREAD_EXP);
            this.traceStarted = true;
        }
        this.startTime = SystemClock.uptimeMillis();
        try {
            dispatchPrinters(this.startPrinters, x);
            this.h.sendEmptyMessage(0);
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }

    public void onDispatchFinish(String x) {
        this.finishTime = SystemClock.uptimeMillis();
         try {
             // Cancels any pending offset task of this dispatch before the finish printers run;
             // message 1 then runs the tasks keyed at Integer.MAX_VALUE.
             this.h.removeMessages(2);
             dispatchPrinters(this.finishPrinters, x);
             this.h.sendEmptyMessage(1);
        } catch (Exception e) {
            LogUtil.logWarning(e);
        }
        
    }

    public void postDelayed(long uptimeTaskMillis, Runnable task) {
        // Schedules one run at the given offset from each dispatch start.
        postRepeated(uptimeTaskMillis, task, 1, 0L);
    }

    /**
     * Adds count entries spaced by intervalMillis; for example, offset 100 with count 3 and
     * interval 50 registers the task at 100, 150 and 200. Negative offsets are ignored, keys are
     * cast to int, and nothing here removes entries, so they recur on every dispatch.
     */
    public void postRepeated(long uptimeTaskMillis, Runnable task, int count, long intervalMillis) {
        if (uptimeTaskMillis < 0L) {
            return;
        }
        synchronized (this.delayedTasks) {
            for (int i = 0; i < count; i++) {
                List<Runnable> tasks = this.delayedTasks.get((int) uptimeTaskMillis);
                if (tasks == null) {
                    tasks = new LinkedList<>();
                    this.delayedTasks.put((int) uptimeTaskMillis, tasks);
                }
                tasks.add(task);
                uptimeTaskMillis += intervalMillis;
            }
        }
    }

    /** 0：分发开始；1：分发结束；2：执行下一组延时任务 */
    @Override
    public boolean handleMessage(Message msg) {
        // While a later dispatch-start message is queued, every message, including this one, is
        // dropped, so only the latest dispatch drives the schedule.
        if (this.h.hasMessages(0)) {
            return true;
        }
        synchronized (this.delayedTasks) {
            switch (msg.what) {
                case 0:
                    this.dispatchIndex = 0;
                    // SparseArray keeps keys sorted, so index 0 holds the smallest offset; a key
                    // of 0 runs immediately and the walk then starts past it.
                    if (this.delayedTasks.size() != 0 && this.delayedTasks.keyAt(0) == 0) {
                        runTasks(this.delayedTasks.valueAt(0));
                        this.dispatchIndex++;
                    }
                    break;
                case 1:
                    // Finishing cancels any offset task still queued for this dispatch; the walk
                    // restarts at the next message 0.
                    this.h.removeMessages(2);
                    if (this.delayedTasks.size() != 0 &&
                            this.delayedTasks.keyAt(this.delayedTasks.size() - 1) == Integer.MAX_VALUE) {
                        runTasks(this.delayedTasks.get(Integer.MAX_VALUE));
                    }
                    return true;
                case 2:
                    runTasks(this.delayedTasks.valueAt(this.dispatchIndex));
                    this.dispatchIndex++;
                // Case 2 falls through to here, leaving dispatchIndex at the next offset to
                // schedule.
                default:
                    break;
            }

            if (this.dispatchIndex >= this.delayedTasks.size()) {
                return true;
            }

            // Offsets are relative to startTime; for example, a start at 5000 with next key 200
            // sends message 2 at uptime 5200, while the finish-time key is left for message 1.
            final long nextTaskTime = this.delayedTasks.keyAt(this.dispatchIndex);
            if (nextTaskTime != Integer.MAX_VALUE) {
                this.h.sendEmptyMessageAtTime(2, this.startTime + nextTaskTime);
            }
        }

        return true;
    }
}
