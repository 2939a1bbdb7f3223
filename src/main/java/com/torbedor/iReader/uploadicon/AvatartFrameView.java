/*
 * Draws a head picture, then draws over it one of two things: a loaded frame image stretched to
 * the view's bounds, or a stroked oval while a frame is set but has no image. setFrame records the
 * frame address, clears the old image and loads network addresses; the load's answer stores the
 * image and redraws the view.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * A user's head picture with the avatar frame the user wears, drawn around it: the frame's image
 * once it has loaded, a ring in the frame colour until then.
 */
public class AvatartFrameView extends ImageView {
    public String frameUrl;
    public Bitmap frameBitmap;
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatartFrameView(Context context) {
        this(context, null);
    }

    public AvatartFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFFE6A23C);
        // A stroke of 6 dp in pixels, so 12 px at density 2.
        ringPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    /** Wears the frame at the address; an empty one takes the frame off. */
    public void setFrame(final String url) {
        frameUrl = TextUtils.isEmpty(url) ? null : url;
        frameBitmap = null;
        invalidate();
        // Only an address with a scheme is loaded; any other non-empty value keeps the ring.
        if (frameUrl != null && url.contains("://")) {
            VolleyLoader.getInstance().get(url, null, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Drops an answer for an address that a later setFrame has replaced, so a slow
                    // old load cannot overwrite the new frame.
                    if (url.equals(frameUrl)) {
                        // A null bitmap here leaves the ring drawn.
                        frameBitmap = response.mBitmap;
                        invalidate();
                    }
                }

                // A failed load changes nothing, so the ring stays.
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameBitmap != null) {
            canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        } else if (frameUrl != null) {
            // Insets by half the stroke so the ring stays inside the view: a 12 px stroke on a 100
            // px view runs the oval from 6 to 94.
            float inset = ringPaint.getStrokeWidth() / 2;
            canvas.drawOval(inset, inset, getWidth() - inset, getHeight() - inset, ringPaint);
        }
    }
}
