/*
 * Performs one resource load for DrawableLoader and posts the outcome to the loader's main-thread
 * handler. The constructor stores the request; run loads drawables through the theme manager or
 * the context's resources, and bitmaps through BitmapFactory.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class LoadTask extends HandlerTask {
    public final Context context;
    public final boolean asDrawable;
    public final int resId;
    public final DrawableLoader.Callback callback;
    public final boolean useTheme;
    public final DrawableLoader loader;

    public LoadTask(DrawableLoader drawableLoader, Runnable runnable, Handler handler, boolean isDrawable,
                    boolean useThemeManager, int resId, Context context, DrawableLoader.Callback callback) {
        super(runnable, handler);
        this.loader = drawableLoader;
        this.asDrawable = isDrawable;
        this.useTheme = useThemeManager;
        this.resId = resId;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only one of these is set per run; the other reaches ResultRunnable as null.
        Bitmap bitmap = null;
        Drawable drawable = null;

        if (asDrawable) {
            drawable = useTheme ? ThemeManager.getInstance().getDrawable(resId) :
                    context.getResources().getDrawable(resId);
        } else {
            // decodeResource returns null when the resource cannot be decoded, and that null is
            // passed on to the callback.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        }

        // With no callback the loaded result is dropped.
        if (callback != null) {
            loader.mainHandler.post(new ResultRunnable(this, drawable, bitmap));
        }
    }
}
