/*
 * Builds the reader's bottom status line as one horizontal row of four small single-line texts,
 * where the title takes whatever width the other three leave. The reader sets the title and tip,
 * and has to call updateTime and updateBattery itself, because the view fills in the clock only
 * once, at construction.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The reader's bottom line: chapter and page title, a tip (offline or the book key), time and battery. */
public class CartoonInfoView extends LinearLayout {
    public final TextView titleView;
    public final TextView tipView;
    public final TextView timeView;
    public final TextView batteryView;

    public CartoonInfoView(Context context) {
        this(context, null);
    }

    public CartoonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Only the title gets weight 1, so it alone stretches; a long title is cut while the tip,
        // time and battery keep their full widths.
        titleView = add(context, 1);
        tipView = add(context, 0);
        timeView = add(context, 0);
        batteryView = add(context, 0);
        updateTime();
    }

    /**
     * A positive weight gives width 0 so the weight decides the size; weight 0 gives wrap-content.
     * The text size of 11 is in scaled pixels, the default unit of setTextSize.
     */
    private TextView add(Context context, float weight) {
        TextView view = new TextView(context);
        view.setSingleLine(true);
        view.setTextSize(11);
        view.setPadding(8, 0, 8, 0);
        addView(view, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void showTip(String tip) {
        tipView.setText(tip);
    }

    public void updateTime() {
        // A new formatter is made on each call, giving 24-hour time in the default locale, e.g.
        // 09:05.
        timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
    }

    /** Shows the level as a percentage of the scale, e.g. 45 of 50 as 90%. */
    public void updateBattery(int level, int scale) {
        // If scale is 0 or below, the raw level is shown. Integer division truncates, e.g. 7 of 9
        // gives 700 / 9 = 77%.
        batteryView.setText((scale > 0 ? level * 100 / scale : level) + "%");
    }
}
