package com.torbedor.iReader.tools;

import android.graphics.Rect;
import android.view.WindowInsets;

/**
 * Stand-in for a vendor display's region API (rounded corners, cut-outs): no such display is
 * here, so every region is empty and the insets handed in are only kept.
 */
public class HwDisplayRegionExUtil {
    public enum DisplayAreaType {
        DISPLAY_AREA_TYPE_ROUND_CORNER
    }

    public enum DisplayRegionType {
        LEFT_BOTTOM
    }

    private static final HwDisplayRegionExUtil INSTANCE = new HwDisplayRegionExUtil();
    public WindowInsets insets;

    public static HwDisplayRegionExUtil getInstance() {
        return INSTANCE;
    }

    public void applyInsets(WindowInsets insets) {
        this.insets = insets;
    }

    public Rect getDisplayRegion(DisplayAreaType area, DisplayRegionType region) {
        return new Rect();
    }
}
