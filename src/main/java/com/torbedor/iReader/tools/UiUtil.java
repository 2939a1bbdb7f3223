package com.torbedor.iReader.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

/**
 * Drawing helpers for the app's views and drawables.
 */
public class UiUtil {

    /** A background that shows pressed while pressed and normal otherwise. */
    public static Drawable getPressedStatesDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Draws one line of text inside the rectangle, placed by the gravity (Gravity constants), moved
     * down by offsetY pixels (up when negative).
     */
    public static void drawTextLine(Canvas canvas, String text, RectF rect, int gravity, Paint paint, float offsetY) {
        if (text == null) {
            return;
        }
        float width = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = metrics.descent - metrics.ascent;
        float x;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                x = rect.left + (rect.width() - width) / 2;
                break;
            case Gravity.RIGHT:
                x = rect.right - width;
                break;
            default:
                x = rect.left;
                break;
        }
        float top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                top = rect.top + (rect.height() - height) / 2;
                break;
            case Gravity.BOTTOM:
                top = rect.bottom - height;
                break;
            default:
                top = rect.top;
                break;
        }
        canvas.drawText(text, x, top - metrics.ascent + offsetY, paint);
    }
}
