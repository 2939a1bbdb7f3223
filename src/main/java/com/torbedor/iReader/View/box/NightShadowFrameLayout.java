/*
 * Draws a translucent black layer over all child views while night is set, and redraws whenever
 * startNightAnim switches it.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The reader's root: in night mode it lays a dark shade over everything it holds. */
public class NightShadowFrameLayout extends FrameLayout {
    /**
     * Alpha 0x99 is 153 of 255, so the shade is about 60 percent opaque black.
     */
    public static final int NIGHT_SHADE = 0x99000000;
    public boolean night;

    public NightShadowFrameLayout(Context context) {
        this(context, null);
    }

    public NightShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void startNightAnim(boolean night) {
        this.night = night;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super.dispatchDraw so that the shade lands on top of the children.
        if (night) {
            canvas.drawColor(NIGHT_SHADE);
        }
    }
}
