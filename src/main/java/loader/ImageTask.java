package loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bytedance.sdk.component.d.p;

import app.image.LoadFlags;
import image.loader.RequestListener;
import step.LoadStep;

/**
 * A running image load as its steps see it: what to load, how, and where the result goes.
 */
public interface ImageTask extends image.loader.ImageTask {
    String getKey();

    RequestListener getListener();

    ImageView.ScaleType getScaleType();

    Bitmap.Config getBitmapConfig();

    int getWidth();

    int getHeight();

    LoadFlags getOptions();

    p getResultType();

    boolean isAnimated();

    void setUrl(String url);

    String getUrl();

    void setCacheEnabled(boolean enabled);

    boolean isCacheEnabled();

    boolean addTask(LoadStep task);

    void setTag2(String tag);

    String getTag();
}
