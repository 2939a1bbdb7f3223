package com.torbedor.iReader.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

import com.vellelor.cata.akmh.R;

/**
 * The app's title bar: a Toolbar whose colours follow the theme.
 */
public class ZYToolbar extends Toolbar {

    public ZYToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        onThemeChanged(true);
    }

    /** Takes the title bar colours again. */
    public void onThemeChanged(boolean changed) {
        if (changed) {
            setBackgroundColor(getContext().getColor(R.color.title_bar_background));
            setTitleTextColor(getContext().getColor(R.color.title_bar_text));
        }
    }
}
