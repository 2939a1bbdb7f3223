package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A window that WindowControl shows over the activity's content: its status listener hears when
 * it is shown (attached) and closed (detached).
 */
public class WindowBase extends LinearLayout {
    public boolean isImmersive;
    public ListenerWindowStatus listenerWindowStatus;
    /** The window's bottom part. */
    public View bottomView;

    public WindowBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setClickable(true);
        setId(View.generateViewId());
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        listenerWindowStatus = listener;
    }

    public View getBottomView() {
        return bottomView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listenerWindowStatus != null) {
            listenerWindowStatus.onOpened(getId());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listenerWindowStatus != null) {
            listenerWindowStatus.onClosed(getId());
        }
    }
}
