package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

/**
 * The danmu button under the page: it says whether danmu is off ("open danmu") or on ("send
 * danmu" on page N), and hides while danmu is hidden.
 */
public class DanmuInfoView extends TextView {
    public boolean danmuClosed;
    public int danmuPosition;

    public DanmuInfoView(Context context) {
        this(context, null);
    }

    public DanmuInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshText();
    }

    public void setDanmuClosed(boolean closed) {
        danmuClosed = closed;
        refreshText();
    }

    public void setDanmuPosition(int position) {
        danmuPosition = position;
        refreshText();
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    private void refreshText() {
        setText(danmuClosed ? getContext().getString(R.string.cartoon_danmu_open)
                : getContext().getString(R.string.cartoon_danmu_send, danmuPosition));
    }
}
