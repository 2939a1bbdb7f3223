/*
 * Builds one list row in code. The cover sits on the left, a column of three texts takes the
 * middle, and an action text sits on the right. Every size comes from a single padding unit of 12
 * dp. The child views are public final fields, so callers can fill them in. The nested cover view
 * can fade in a bitmap that arrives late.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the price-reminder list: cover, name, current price, remind price and the action
 * button.
 */
public class PriceRemindItem extends LinearLayout {
    public final CoverView coverView;
    public final TextView nameView;
    public final TextView priceView;
    public final TextView remindView;
    public final TextView actionView;

    public PriceRemindItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 12 dp to pixels. At density 2 this gives 24 px, and the row's top and bottom
        // padding are half that, 12 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        coverView = new CoverView(context);
        // The cover is 4 by 5 padding units, which is 96 by 120 px at density 2.
        addView(coverView, new LayoutParams(pad * 4, pad * 5));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        nameView = new TextView(context);
        priceView = new TextView(context);
        remindView = new TextView(context);
        texts.addView(nameView);
        texts.addView(priceView);
        texts.addView(remindView);
        // A width of 0 with weight 1 gives the text column all the width left over by the cover
        // and the action text.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actionView = new TextView(context);
        actionView.setPadding(pad, pad / 2, pad, pad / 2);
        addView(actionView);
    }

    /** The cover; a bitmap that arrives later fades in. */
    public static class CoverView extends ImageView {

        public CoverView(Context context) {
            super(context);
            setScaleType(ScaleType.CENTER_CROP);
        }

        /**
         * The bitmap is set first. When fadeIn is true and the bitmap is not null, alpha drops to
         * 0 and animates back to 1 over 200 ms; otherwise alpha is left as it is.
         */
        public void setImageBitmap(Bitmap bitmap, boolean fadeIn) {
            setImageBitmap(bitmap);
            if (fadeIn && bitmap != null) {
                setAlpha(0f);
                animate().alpha(1f).setDuration(200).start();
            }
        }
    }
}
