/*
 * Draws the scan screen's overlay around the framing rectangle that CameraManager reports. Four
 * rectangles darken everything outside the frame, and eight bars form its corner brackets. A
 * 2-pixel line sweeps down inside the frame. The owner passes the surface and preview state to
 * refreshState, and each call triggers a redraw. Each draw with both flags true moves the line
 * down by LINE_STEP, wrapping at the frame's height.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import barcode.CameraManager;

/**
 * Drawn over the camera preview: a dark mask around the framing square, the square's corners, and,
 * while the preview runs, a scan line moving down the square.
 */
public class ViewfinderView extends View {
    public static final int MASK_COLOR = 0x99000000;
    public static final int FRAME_COLOR = 0xFF37C387;
    /**
     * Pixels the scan line moves on each redraw, so its speed depends on how often refreshState is
     * called.
     */
    public static final int LINE_STEP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hasSurface;
    private boolean previewing;
    /**
     * The scan line's distance below the frame's top, kept across draws and always below the frame
     * height once it has moved.
     */
    private int lineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called while the scan screen shows; redraws with the scan line one step further. */
    public void refreshState(boolean hasSurface, boolean previewing) {
        this.hasSurface = hasSurface;
        this.previewing = previewing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // With no framing rectangle, or an empty one, nothing is drawn; an empty frame would also
        // make the modulo below divide by zero.
        if (frame == null || frame.isEmpty()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(FRAME_COLOR);
        // The brackets scale with the frame: a 600-pixel-wide frame gives arms of 60 pixels and a
        // thickness of max(4, 10) = 10.
        int corner = frame.width() / 10;
        int thick = Math.max(4, corner / 6);
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);

        if (hasSurface && previewing) {
            // With a 500-pixel-high frame, for example, the offset runs 6, 12, ..., 498 and then
            // wraps to 504 % 500 = 4.
            lineOffset = (lineOffset + LINE_STEP) % frame.height();
            canvas.drawRect(frame.left + thick, frame.top + lineOffset, frame.right - thick, frame.top + lineOffset + 2, paint);
        }
    }
}
