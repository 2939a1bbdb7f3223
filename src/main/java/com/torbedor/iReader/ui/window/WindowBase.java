package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A window that WindowControl shows over the activity's content: its status listener hears when
 * it is shown (attached) and closed (detached).
 */
public class WindowBase extends LinearLayout {
    public boolean isImmersive;
    public ListenerWindowStatus listenerWindowStatus;
    public final ArrayList<View> bottomViews = new ArrayList<>();

    public WindowBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setClickable(true);
        setId(View.generateViewId());
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        listenerWindowStatus = listener;
    }

    /** The views of the window's bottom part. */
    public ArrayList<View> getBottomView() {
        return bottomViews;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listenerWindowStatus != null) {
            listenerWindowStatus.onOpened(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listenerWindowStatus != null) {
            listenerWindowStatus.onClosed(0);
        }
    }
}
