/*
 * Lays out a brightness row above a single row of five buttons and marks that row as the window's
 * bottom view. Each button is made by button with a tag and a label and is kept in buttons. The
 * menu's two listeners go to every button at once, so a listener tells the buttons apart by their
 * tags. The switch methods change the selection, enabled state or label of the buttons kept in
 * fields.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more" settings window of the PDF and comic readers: brightness, and buttons tagged
 * PROTECT_EYES, LEFT_RIGHT, UP_DOWN, ADJUST_SCREEN_LL (screen orientation) and SETTING for the
 * menu's click and long-click listeners.
 */
public class WindowPdfReadMore extends WindowBase {
    public final WindowReadBright windowReadBright;
    /**
     * Holds all five buttons in the order they were added, SETTING included, though it has no
     * field of its own.
     */
    public final List<Button> buttons = new ArrayList<>();
    public final Button protectEyes;
    public final Button leftRight;
    public final Button upDown;
    public final Button adjustScreen;
    public boolean needRefresh;

    public WindowPdfReadMore(Context context) {
        super(context);
        setBackgroundResource(R.color.white);
        windowReadBright = new WindowReadBright(context);
        addView(windowReadBright);
        LinearLayout row = new LinearLayout(context);
        protectEyes = button(row, "PROTECT_EYES", R.string.cartoon_menu_protect_eyes);
        leftRight = button(row, "LEFT_RIGHT", R.string.cartoon_menu_left_right);
        upDown = button(row, "UP_DOWN", R.string.cartoon_menu_up_down);
        adjustScreen = button(row, "ADJUST_SCREEN_LL", R.string.cartoon_menu_landscape);
        button(row, "SETTING", R.string.cartoon_menu_setting);
        addView(row);
        bottomView = row;
    }

    private Button button(LinearLayout row, String tag, int labelRes) {
        Button button = new Button(getContext());
        button.setTag(tag);
        button.setText(labelRes);
        row.addView(button);
        buttons.add(button);
        return button;
    }

    public WindowReadBright getWindowReadBright() {
        return windowReadBright;
    }

    public void setOnMenuOnClickListener(View.OnClickListener listener) {
        // Every button gets the same listener, and a later call replaces it on all five.
        for (Button button : buttons) {
            button.setOnClickListener(listener);
        }
    }

    public void setOnMenuLongClickListener(View.OnLongClickListener listener) {
        for (Button button : buttons) {
            button.setOnLongClickListener(listener);
        }
    }

    public void setNeedRefresh(boolean need) {
        needRefresh = need;
    }

    public void switchProtectEyesStatus(boolean on) {
        protectEyes.setSelected(on);
    }

    /** The orientation button offers landscape while in portrait, and portrait otherwise. */
    public void switchAdjustScreenStatus(boolean portrait) {
        adjustScreen.setText(portrait ? R.string.cartoon_menu_landscape : R.string.cartoon_menu_portrait);
    }

    /** Marks the page-turn mode in use; {@code canSwitch} false leaves the modes unavailable. */
    public void setReadModeByPage(boolean leftRight, boolean canSwitch) {
        // Exactly one of the two mode buttons is selected: leftRight true selects leftRight and
        // clears upDown. With canSwitch false, both keep that marking but neither can be tapped.
        this.leftRight.setSelected(leftRight);
        upDown.setSelected(!leftRight);
        this.leftRight.setEnabled(canSwitch);
        upDown.setEnabled(canSwitch);
    }
}
