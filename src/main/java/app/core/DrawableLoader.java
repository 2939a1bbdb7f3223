/*
 * Loads a drawable or bitmap resource and hands it to a callback on the main thread. Each request
 * builds a LoadTask bound to the worker-thread handler; the task's run loads the resource and
 * posts a ResultRunnable to mainHandler, which calls the callback. setBackground and setImage wrap
 * this for views, choosing the drawable or bitmap path.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class DrawableLoader {
    public static volatile DrawableLoader instance = null;
    public Handler workerHandler;
    public Handler mainHandler;

    /**
     * Starts one dedicated "LoadDrawable" thread that lives as long as the singleton; mainHandler
     * targets the UI looper for delivering results.
     */
    public DrawableLoader() {
        HandlerThread handlerThread = new HandlerThread("LoadDrawable");
        handlerThread.start();
        this.workerHandler = new Handler(handlerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static DrawableLoader getInstance() {
        if (instance == null) {
            synchronized (DrawableLoader.class) {
                if (instance == null) {
                    instance = new DrawableLoader();
                }
            }
        }
        return instance;
    }

    /**
     * isDrawable picks the result type the callback receives: true gives a Drawable, false a
     * Bitmap.
     */
    public void load(final Context context, final int resId, boolean useThemeManager, boolean isDrawable,
                     final Callback callback) {
        new LoadTask(this, null, this.workerHandler, isDrawable, useThemeManager, resId, context, callback).execute();
    }

    public void setBackground(final View view, final int resId, Boolean useThemeManager) {
        // A null view or resource id 0 loads nothing and leaves the background unchanged.
        if (view == null || resId == 0) {
            return;
        }
        Callback callback = new Callback<Drawable>() {
            @Override
            public void onSuccess(Drawable drawable) {
                view.setBackgroundDrawable(drawable);
            }
        };
        // useThemeManager is unboxed here, so callers must pass a non-null value.
        this.load(view.getContext(), resId, useThemeManager, true, callback);
    }

    public void setImage(final ImageView imageView, final int resId, Boolean useThemeManager) {
        if (imageView == null || resId == 0) {
            return;
        }

        Callback callback = new Callback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        };
        this.load(imageView.getContext(), resId, useThemeManager, false, callback);
    }

    public static interface Callback<T> {
        public void onSuccess(T paramT);
    }
}
