/*
 * Drives a frame-by-frame animation through a Handler. startAnimation works out a signed per-frame
 * step, calls onStart, then runs a FrameTicker at once. Each tick passes the step to onProgress
 * and reposts itself after DELAY_MS while hasNext returns true; MessageHandler runs each reposted
 * ticker. The listener, not the runner, decides when the animation ends, so setListener must be
 * called before startAnimation.
 */
package ui.animation;

import android.os.Handler;
import android.os.Message;

public class AnimateRunner
{
    public static int DEFAULT_DURATION = 7;
    public static int MSG_WHAT = 0x100;
    public static int DELAY_MS = 16;  //60fps
    public boolean running = false;
    public int start;
    public int step;
    public int target;
    public OnAnimateListener listener;
    public int duration = DEFAULT_DURATION; //每帧动画中要进行的步长
    public MessageHandler handler = new MessageHandler();

    public static AnimateRunner newInstance()
    {
        return new AnimateRunner();
    }

    public void setDuration(int duration)
    {
        if (duration <= 0)
            this.duration = DEFAULT_DURATION;
        else
            this.duration = duration;
    }

    public AnimateRunner setListener(OnAnimateListener onAnimateListener)
    {
        if (onAnimateListener == null) throw new IllegalArgumentException("onAnimateListener can not be null");
        this.listener = onAnimateListener;
        return this;
    }

    public void startAnimation(int start, int end)
    {
        // Drops any ticker still queued from an earlier run, so a restart never leaves two tickers
        // driving the listener.
        handler.removeMessages(MSG_WHAT);
        running = true;
        this.start = start;
        this.target = end;
        // The size of the step is duration and its sign follows the direction: start 0, end 100
        // and duration 7 give +7, while start 100, end 0 give -7. Equal ends call onEnd at once
        // and skip onStart.
        this.step = duration;
        if (this.target > this.start) //正向推进
            step = Math.abs(step);
        else if (this.target < this.start) //逆向推进
            step = -Math.abs(step);
        else
        {
            running = false;
            listener.onEnd();
            return;
        }
        this.listener.onStart();
        new FrameTicker().run();
    }

    public void stop()
    {
        running = false;
    }

    public interface OnAnimateListener
    {
        void onStart();

        boolean hasNext();

        void onProgress(int step);

        void onEnd();
    }

    public class FrameTicker implements Runnable
    {
        @Override
        public void run()
        {
            // Checked on each tick so that stop() ends the loop; a message that is already queued
            // still arrives but returns here.
            if (!running) return;
            listener.onProgress(step);
            if (listener.hasNext())
                scheduleNext();
            else
            {
                stop();
                listener.onEnd();
            }
        }

        private void scheduleNext()
        {
            Message message = handler.obtainMessage();
            message.what = MSG_WHAT;
            message.obj = this;
            handler.sendMessageDelayed(message, DELAY_MS);
        }

    }

    /**
     * Built with Handler's no-argument constructor, so it is bound to the Looper of the thread
     * that creates the AnimateRunner.
     */
    public static class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_WHAT && msg.obj != null)
            {
                ((Runnable) msg.obj).run();
            }
        }
    }
}
