/*
 * Makes a ValueAnimator subclass set to run between two floats; its duration and listeners are
 * left to the caller.
 */
package danmuutil;

import android.animation.ValueAnimator;

/** A value animator over floats. */
public class FloatAnimator extends ValueAnimator {
    public static FloatAnimator create(float from, float to) {
        FloatAnimator animator = new FloatAnimator();
        animator.setFloatValues(from, to);
        return animator;
    }
}
