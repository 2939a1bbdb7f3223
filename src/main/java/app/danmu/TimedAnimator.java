/*
 * Wraps a FloatAnimator that runs linearly from 0 to 1 over Integer.MAX_VALUE milliseconds, about
 * 24.8 days, so in practice it never ends. On each frame, the update listener passes the elapsed
 * play time to the callback's onTick; onFrame and onProgress are never called here. pause() and
 * reset() clear the callback, and start() and resume() install theirs only when none is set, so
 * the callback passed after a pause takes effect.
 */
package app.danmu;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import danmuutil.FloatAnimator;

public class TimedAnimator {
    public FloatAnimator animator;
    public static final long MAX_DURATION = Integer.MAX_VALUE;
    public AnimationCallback callback;

    public TimedAnimator(long delay) {
        animator = FloatAnimator.create(0, 1);
        animator.setDuration(MAX_DURATION);
        // This delay applies only until the first start(), which sets the delay to zero.
        animator.setStartDelay(delay);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
    }

    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        animator.cancel();
    }

    public boolean isPaused() {
        return animator.isPaused();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void reset() {
        animator.cancel();
        callback = null;
    }

    public void pause() {
        if (animator.isPaused()) {
            return;
        }
        animator.pause();
        callback = null;
    }

    /**
     * Cancelling first makes each start begin again from zero play time. If a callback is already
     * set, the argument is ignored.
     */
    public void start (AnimationCallback callback) {
        animator.cancel();
        animator.setStartDelay(0);
        if (this.callback == null) {
            this.callback = callback;
        }
        // Removing before adding keeps the listener registered exactly once, so each frame
        // produces one tick.
        animator.removeUpdateListener(updateListener);
        animator.addUpdateListener(updateListener);
        animator.start();
    }

    public void resume(AnimationCallback callback) {
        if (this.callback == null) {
            this.callback = callback;
        }
        if (animator.isPaused()) {
            animator.removeUpdateListener(updateListener);
            animator.addUpdateListener(updateListener);
            animator.resume();
        } else {
            // A started, unpaused animator is left alone, so calling this while it runs can only
            // install a callback.
            if (!animator.isStarted()) {
                animator.removeUpdateListener(updateListener);
                animator.addUpdateListener(updateListener);
                animator.start();
            }
        }
    }

    public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (callback != null) {
                callback.onTick(animation.getCurrentPlayTime());
            }
        }
    };

    public interface AnimationCallback {
        void onFrame(float per);
        void onTick(long tick);
        void onProgress(float per);
    }

}
