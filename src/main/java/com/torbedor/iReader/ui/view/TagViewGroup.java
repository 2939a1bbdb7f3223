/*
 * Measures and lays out its children with the same wrap rule: a child starts a new row when it is
 * not first in its row and would pass the available width. onMeasure adds up row heights and
 * spacing and stops at maxLine. onLayout places each child and gives children past maxLine a
 * zero-size box. Both setters request a new layout.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right, wrapping to a new row when one is full; rows past
 * the maximum are not shown.
 */
public class TagViewGroup extends ViewGroup {
    /**
     * Unlimited by default, so every row is shown.
     */
    public int maxLine = Integer.MAX_VALUE;
    public int horizontalSpacing;
    public int verticalSpacing;

    public TagViewGroup(Context context) {
        super(context);
    }

    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
        requestLayout();
    }

    public void setSpacing(int horizontal, int vertical) {
        horizontalSpacing = horizontal;
        verticalSpacing = vertical;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int line = 1;
        int lineHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child may be at most as wide as the space inside the padding, and as tall as it
            // likes.
            child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // The x > 0 test lets a child wider than the row still sit alone on its own row. With
            // 300 available, spacing 10 and widths 100, 150, 80, x reaches 110 and then 270; 270 +
            // 80 = 350 > 300, so the third child starts row 2.
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                line++;
                height += lineHeight + verticalSpacing;
                x = 0;
                lineHeight = 0;
            }
            // Past the limit, the spacing added before this row is taken back and the row is
            // dropped. With maxLine 1, height was the first row plus spacing and becomes just the
            // first row.
            if (line > maxLine) {
                height -= verticalSpacing;
                lineHeight = 0;
                break;
            }
            x += child.getMeasuredWidth() + horizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last shown row is only added here, together with the padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // The height can go negative. With maxLine 0, spacing 8 and no padding, the first child
        // yields -8, which is clamped to 0.
        setMeasuredDimension(width, resolveSize(Math.max(height, 0), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int line = 1;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                line++;
                y += lineHeight + verticalSpacing;
                x = 0;
                lineHeight = 0;
            }
            if (line > maxLine) {
                // Children past maxLine get an empty box at the origin, so they stay children but
                // take no space.
                child.layout(0, 0, 0, 0);
                continue;
            }
            int left = getPaddingLeft() + x;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + horizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
