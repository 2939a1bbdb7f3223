package com.torbedor.widget.anim;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView that runs an animated background: it starts it when shown and stops it when gone.
 */
public class AnimImageView extends ImageView {

    public AnimImageView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Drawable background = getBackground();
        if (background instanceof Animatable) {
            ((Animatable) background).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Drawable background = getBackground();
        if (background instanceof Animatable) {
            ((Animatable) background).stop();
        }
        super.onDetachedFromWindow();
    }
}
