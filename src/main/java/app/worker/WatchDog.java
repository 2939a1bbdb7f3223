/*
 * Runs recurring DelayedTasks on one "DownloadWatchDog" HandlerThread, started when LooperHolder
 * is first loaded and shared by every instance. schedule posts the task as a message;
 * handleMessage asks it for its next delay and re-posts while positive, so each task sets its own
 * period. After cancelAll, schedule does nothing for this instance.
 */
package app.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

public final class WatchDog implements Handler.Callback{

    public static Looper getLooper(){
        return LooperHolder.getLooper();
    }

    public volatile Handler handler;
    public WatchDog(){
        handler=new Handler(getLooper(),this);
    }

    public void schedule(DelayedTask task, long delay) {
        Handler currentHandler=handler;
        if(currentHandler==null){
            return;
        }
        Message message=Message.obtain();
        message.what=0;
        message.obj=task;
        currentHandler.sendMessageDelayed(message,delay);
    }

    public void cancelAll(){
        final Handler currentHandler=handler;
        if(currentHandler==null){
            return;
        }
        // Cleared before removing messages, so a task running now cannot re-schedule through the
        // old handler.
        this.handler=null;
        currentHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if(msg.what==0){
            try {
                DelayedTask task = (DelayedTask) msg.obj;
                // the task returns the delay until its next run; non-positive stops it
                long delay=task.getDelay();
                if(delay>0){
                    schedule(task,delay);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        return true;
    }

    public static class LooperHolder{
        public static final Looper looper;
        static {
            HandlerThread ht=new HandlerThread("DownloadWatchDog");
            ht.start();
            looper=ht.getLooper();
        }
        public static Looper getLooper(){
            return looper;
        }
    }

    public static interface DelayedTask{
        long getDelay();
    }
}
