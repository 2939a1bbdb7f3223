/*
 * Draws a cover bitmap and, while playing, five rounded white bars whose heights swing along a
 * sine wave, redrawing a weakly held view each frame. onBoundsChange lays out each bar's centre
 * and base height. The repeating animator, or the alternative WaveAnimation, turns the shared
 * phase into each bar's rectangle and invalidates the view, and draw paints the result. start and
 * stop toggle the playing flag together with the animator, and setShowStatic hides the bitmap. Bar
 * rectangles stay empty until the first frame after start, and their positions come from the last
 * bounds change.
 */
package voice.wave;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.cache.VolleyLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VoiceWaveDrawable extends Drawable {
    public List<WaveBar> bars;
    public float barWidth = 0;
    public Paint paint;
    public Rect bounds;
    /**
     * Weak, so holding the drawable does not keep the view alive; every use checks that the view
     * still exists.
     */
    public WeakReference<View> viewRef;
    public int maxHeight = 0;
    public Bitmap bgBitmap;
    public Bitmap iconBitmap;
    public float phase = 0;
    public ValueAnimator animator;
    public boolean playing;
    public boolean showStatic;
    private float cornerRadius;

    public VoiceWaveDrawable(View view, float cornerRadius) {
        viewRef = new WeakReference<>(view);
        this.cornerRadius = cornerRadius;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        bars = new ArrayList<>();
        for (int i = 0; i < PATTERN_LENGTH; i++) {
            WaveBar bar = new WaveBar();
            bar.rect = new RectF();
            // A random whole number from 0 to 6, used as the bar's sine offset in radians so the
            // bars do not move in step.
            bar.offset = (int) (Math.random() * 2 * Math.PI);
            bars.add(bar);
        }
        bgBitmap = VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice_bg);
        iconBitmap = VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice);
        // One linear sweep from 0 to 1 every 500 ms, repeated forever, gives one full sine cycle
        // per 500 ms.
        animator = ValueAnimator.ofFloat(0, 1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (!playing) {
                    return;
                }
                phase = (float) animator.getAnimatedValue();
                for (int i = 0; i < bars.size(); i++) {
                    WaveBar bar = bars.get(i);
                    // A bar's total height is its base height plus maxHeight times the sine,
                    // centred on centerY. With 100x100 bounds, bar 2 has base 56 and a swing of at
                    // most 16, so it spans 40 to 72 pixels.
                    int barHeight = sinHeight((float) (phase * 2 * Math.PI), (int) bar.offset);
                    bar.rect.set(bar.centerX - barWidth / 2, bar.centerY - (bar.height + barHeight) / 2,
                            bar.centerX + barWidth / 2, bar.centerY + (bar.height + barHeight) / 2);
                }
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().invalidate();
                }
            }
        });
    }


    public void stop() {
        animator.cancel();
        // Without a live view only the animator is cancelled, so playing keeps its current value.
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        playing = false;
    }

    /**
     * Does nothing without a live view or when already playing, so repeated calls do not restart
     * the animator.
     */
    public void start() {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        if (playing) {
            return;
        }
        playing = true;
        animator.start();
    }

    public void setShowStatic(boolean showStatic) {
        this.showStatic = showStatic;
    }

    private void drawBars(Canvas canvas) {
        for (int i = 0; i < bars.size(); i++) {
            WaveBar bar = bars.get(i);
            canvas.drawRoundRect(bar.rect, cornerRadius, cornerRadius, paint);
        }
    }

    private void drawIcon(Canvas canvas, boolean draBg) {
        canvas.drawBitmap(draBg ? bgBitmap : iconBitmap, null, bounds, null);
    }

    @Override
    public void draw(Canvas canvas) {
        if (viewRef == null || viewRef.get() == null || viewRef.get().getVisibility() != View.VISIBLE || bounds.height() == 0) {
            return;
        }
        // The bitmap is the background while playing and the cover icon otherwise, stretched to
        // the local bounds; the bars are drawn over it.
        if (!showStatic) {
            drawIcon(canvas, playing);
        }
        if (playing) {
            drawBars(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.right - bounds.left;
        int height = bounds.bottom - bounds.top;
        // The bitmap and the bar layout both use this same-sized rect anchored at (0, 0).
        this.bounds = new Rect(0, 0, width, height);
        // Bars use the central 80 percent. For 100x100 bounds, width and height become 80,
        // barWidth is 80/16 = 5, maxHeight is 16 and gap is 13. Bar centres then fall at x 23, 36,
        // 49, 62 and 75 and y 50.
        width = (int) (width * 0.8f);
        height = (int) (height * 0.8f);
        barWidth = width / (PATTERN_LENGTH * 2 + 6);
        maxHeight = height / 5;
        // With a zero or negative size the bars keep their previous layout.
        if (width > 0 && height > 0) {
            int gap = width / 6;
            // positions are relative to the local (0, 0)-based rect
            int preX = this.bounds.centerX() - width / 2;
            for (int i = 0; i < bars.size(); i++) {
                preX += gap;
                WaveBar bar = bars.get(i);
                bar.height = computeBarSpan(i, height);
                bar.centerX = preX;
                bar.phase = preX;
                bar.centerY = this.bounds.height() / 2;
            }
        }
    }

    private static final int PATTERN_LENGTH = 5;

    public class WaveBar {
        public float centerY;
        public int height;
        public RectF rect;
        public float phase;
        public float offset;
        public float centerX;
    }

    /**
     * Base heights form a symmetric 30, 50, 70, 50, 30 percent profile of the scaled height, and
     * any other index gets 0. Since maxHeight is 20 percent, a bar never shrinks below about 10
     * percent.
     */
    private int computeBarSpan(int i, int height) {
        switch (i) {
            case 0:
                return (int) (height * 0.3);
            case 1:
                return height / 2;
            case 2:
                return (int) (height * 0.7);
            case 3:
                return height / 2;
            case 4:
                return (int) (height * 0.3);
        }
        return 0;
    }

    /**
     * index receives the bar's offset in radians, added to the phase angle; the result lies
     * between -maxHeight and maxHeight.
     */
    private int sinHeight(float phase, int index) {
        return (int) (maxHeight * Math.sin(phase + index));
    }

    /**
     * Performs the same per-frame update as the animator listener, driven by a view Animation's
     * interpolated time instead.
     */
    public class WaveAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (!playing) {
                return;
            }
            phase = interpolatedTime;
            for (int i = 0; i < bars.size(); i++) {
                WaveBar bar = bars.get(i);
                int barHeight = sinHeight((float) (phase * 2 * Math.PI), (int) bar.offset);
                bar.rect.set(bar.centerX - barWidth / 2, bar.centerY - (bar.height + barHeight) / 2,
                        bar.centerX + barWidth / 2, bar.centerY + (bar.height + barHeight) / 2);
            }
            if (viewRef != null && viewRef.get() != null) {
                viewRef.get().invalidate();
            }
        }
    }
}
