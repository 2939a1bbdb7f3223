/*
 * Overrides setPressed so the view's alpha follows its pressed state: half opacity while pressed,
 * full when released.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that fades while it is pressed.
 */
public class AlphaImageView extends ImageView {
    public static final float PRESSED_ALPHA = 0.5f;

    public AlphaImageView(Context context) {
        super(context);
    }

    public AlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // This runs on every change of pressed state, so any alpha set elsewhere is overwritten at
        // the next press.
        setAlpha(pressed ? PRESSED_ALPHA : 1f);
    }
}
