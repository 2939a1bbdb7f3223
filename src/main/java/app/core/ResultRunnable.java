/*
 * Runs on the main thread after a LoadTask finishes and passes its Drawable or Bitmap, chosen by
 * the task's asDrawable flag, to the task's callback.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ResultRunnable implements Runnable {
    public final Bitmap bitmap;
    public final LoadTask task;
    public final Drawable drawable;

    public ResultRunnable(LoadTask loadTask, Drawable drawable, Bitmap bitmap) {
        this.task = loadTask;
        this.drawable = drawable;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (this.task.asDrawable) {
            // callback is non-null here because LoadTask posts this runnable only when one is set.
            task.callback.onSuccess(drawable);
        } else {
            task.callback.onSuccess(bitmap);
        }
    }
}
