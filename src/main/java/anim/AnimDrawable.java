package anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import adutil.BitmapLoader;

/**
 * An animated splash creative read from a file. The file's format is not given anywhere, so this
 * takes the plainest: one image (PNG or JPEG) holding square frames side by side, left to right,
 * each shown for FRAME_MILLIS. Its duration is one run through the frames.
 */
public class AnimDrawable extends Drawable implements Animatable, Runnable {
    public static final int FRAME_MILLIS = 100;

    public final Bitmap strip;
    public final int frameCount;
    public int frame;
    public boolean playOnce;
    public boolean running;
    public AnimEndListener animEndListener;
    private final Rect source = new Rect();

    public AnimDrawable(File file) throws IOException {
        strip = BitmapLoader.load(file, Bitmap.Config.ARGB_8888, 0, 0);
        if (strip == null || strip.getHeight() == 0) {
            throw new IOException("not an image: " + file);
        }
        frameCount = Math.max(1, strip.getWidth() / strip.getHeight());
    }

    public int getDuration() {
        return frameCount * FRAME_MILLIS;
    }

    public void setPlayOnce(boolean playOnce) {
        this.playOnce = playOnce;
    }

    public void setAnimEndListener(AnimEndListener listener) {
        this.animEndListener = listener;
    }

    @Override
    public void draw(Canvas canvas) {
        int size = strip.getHeight();
        source.set(frame * size, 0, frame * size + size, size);
        canvas.drawBitmap(strip, source, getBounds(), null);
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MILLIS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Shows the next frame; played once, it stops on the last and tells the listener. */
    @Override
    public void run() {
        if (playOnce && frame == frameCount - 1) {
            stop();
            if (animEndListener != null) {
                animEndListener.onAnimEnd();
            }
            return;
        }
        frame = (frame + 1) % frameCount;
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MILLIS);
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
        return PixelFormat.TRANSLUCENT;
    }
}
