package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.vellelor.cata.akmh.R;

/** A menu's brightness row: a seek bar and a "follow the system" check. */
public class WindowReadBright extends LinearLayout {
    public final SeekBar brightBar;
    public final CheckBox systemLight;

    public WindowReadBright(Context context) {
        super(context);
        brightBar = new SeekBar(context);
        brightBar.setMax(100);
        addView(brightBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        systemLight = new CheckBox(context);
        systemLight.setText(R.string.cartoon_menu_system_light);
        systemLight.setVisibility(GONE);
        addView(systemLight);
    }

    /** Shows the "follow the system" check, which the PDF and comic menus offer. */
    public void showPDFSystemLight() {
        systemLight.setVisibility(VISIBLE);
    }
}
