/*
 * Contract for an animated image: size, duration and loop queries, speed control, start and stop,
 * frames added or replaced by timestampUs, and reset and recycle.
 */
package animation.image;

import android.graphics.Bitmap;

public interface AnimatedImage {
    int getWidth();
    int getHeight();
    int getDuration();
    int getCurrentPosition();

    String getComment();

    int getLoopCount();

    void setSpeed(float speed);

    int getFrameCount();

    long getFrameTime();

    int getFrameIndex();

    boolean isRunning();

    void startAnimation();

    void stopAnimation();

    long getBitmapBytes(Bitmap bitmap);

    void putFrame(int timestampUs, Bitmap bitmap);

    void replaceFrame(int timestampUs, Bitmap bitmap);

    void reset();

    void recycle();
}
