/*
 * Runs posted Runnables, optionally delayed, on its own HandlerThread. Tasks posted before the
 * thread's Looper exists are parked in pendingTasks and replayed once onLooperPrepared creates the
 * Handler, so posting may happen before start(). A parked task's delay counts from the replay, not
 * from the original post.
 */
package app.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// 持有并激活一个后台线程，定制可延时之用的任务队列。
public class DelayedWorker {
    private WorkerThread thread;
    private Handler handler;

    private Object lock=new Object();
    private Queue<PendingTask> pendingTasks = new ConcurrentLinkedQueue<>();

    public DelayedWorker(String threadName) {
        thread = new WorkerThread(threadName);
    }

    public void start() {
        thread.start();
    }

    public void post(Runnable run){
        postDelayed(run,0);
    }

    public void postDelayed(Runnable run,long delay){
        if(handler==null){
            synchronized (lock){
                // Rechecked under lock because onLooperPrepared assigns handler under the same
                // lock, so a task is either queued before the drain or posted directly.
                if(handler==null){
                    // Looper not ready yet: queue until onLooperPrepared drains it
                    pendingTasks.add(new PendingTask(run,delay));
                    return;
                }
            }
        }
        handler.postDelayed(run,delay);
    }

    public void quit(){
        // Tasks still queued in the Looper are dropped.
        thread.quit();
    }

    public class PendingTask{
        public Runnable task;
        public long delay;
        public PendingTask(Runnable task,long delay){
            this.task=task;
            this.delay=delay;
        }
    }


    public class WorkerThread extends HandlerThread{

        public WorkerThread(String name) {
            super(name);
        }

        @Override
        public void onLooperPrepared() {
            super.onLooperPrepared();
            Looper looper=getLooper();
            synchronized (lock){
                handler=new Handler(looper);
            }
            // Drained after handler is set, keeping posting order for parked tasks.
            while (!pendingTasks.isEmpty()){
                PendingTask pt=pendingTasks.poll();
                handler.postDelayed(pt.task,pt.delay);
            }
        }
    }
    

}
