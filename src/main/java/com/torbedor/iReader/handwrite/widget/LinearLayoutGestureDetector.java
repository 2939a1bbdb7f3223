package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The layout a notebook page shows when its image can't be made. */
public class LinearLayoutGestureDetector extends LinearLayout {
    public LinearLayoutGestureDetector(Context context) {
        super(context);
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
