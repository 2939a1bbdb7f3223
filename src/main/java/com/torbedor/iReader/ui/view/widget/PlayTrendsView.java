/*
 * A TextView with the play text that forwards each tap to its listener, if one is set. The first
 * attach to a window while a listener is set calls onFirstVisible, and the shown flag keeps it
 * from being reported again.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

/** The "listen" entry of a reading menu: tells its listener when it first shows and when it is tapped. */
public class PlayTrendsView extends TextView {
    /** The entry's events. */
    public interface IEventListener {
        void onFirstVisible();

        void onClick();
    }

    public IEventListener eventListener;
    /**
     * Set only when a listener is present, so an attach before setEventListener does not count,
     * and a later attach still reports.
     */
    public boolean shown;

    public PlayTrendsView(Context context) {
        super(context);
        setText(R.string.cartoon_menu_play);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onClick();
                }
            }
        });
    }

    public void setEventListener(IEventListener listener) {
        eventListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!shown && eventListener != null) {
            shown = true;
            eventListener.onFirstVisible();
        }
    }
}
