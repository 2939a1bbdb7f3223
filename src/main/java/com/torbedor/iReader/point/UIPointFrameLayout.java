/*
 * A FrameLayout that lays one TextView badge over its children, pinned to the top right; setPoint
 * stores the count, writes it as the badge's text and shows the badge only for counts above zero.
 */
package com.torbedor.iReader.point;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

/** A frame with a count badge at its top right; a count of 0 hides it. */
public class UIPointFrameLayout extends FrameLayout {
    public final TextView pointView;
    public int point;

    public UIPointFrameLayout(Context context) {
        this(context, null);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointView = new TextView(context);
        pointView.setBackgroundResource(R.color.cartoon_point_bg);
        pointView.setTextColor(0xFFFFFFFF);
        pointView.setTextSize(10);
        pointView.setVisibility(GONE);
        addView(pointView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void setPoint(int point) {
        this.point = point;
        pointView.setText(String.valueOf(point));
        // Zero and negative counts both hide the badge.
        pointView.setVisibility(point > 0 ? VISIBLE : GONE);
        // Children added after the constructor, such as ones inflated from XML, would otherwise
        // draw over the badge.
        pointView.bringToFront();
    }
}
