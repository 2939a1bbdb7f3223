package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.vellelor.cata.akmh.R;

import java.util.List;

/**
 * A window with a bar of buttons at the top (a tap goes to the ListenerMenuBar with the button's
 * id) and a menu grid at the bottom (a tap goes to the IWindowMenu). Each bar button has a red
 * point that the IRedPointListener shows or hides when the window shows.
 */
public class WindowMenu_Bar extends WindowBase {
    /** Decides, as the window shows, whether the red point of bar button {@code id} shows. */
    public interface IRedPointListener {
        void onViewShow(int id, View view);
    }

    public final LinearLayout barLayout;
    public final WindowMenu menuView;
    public final SparseArray<View> barButtons = new SparseArray<>();
    public final SparseArray<View> redPoints = new SparseArray<>();
    public ListenerMenuBar listenerMenuBar;
    public IRedPointListener redPointListener;

    public WindowMenu_Bar(Context context) {
        super(context);
        setBackgroundResource(R.color.white);
        barLayout = new LinearLayout(context);
        addView(barLayout);
        menuView = new WindowMenu(context);
        addView(menuView);
        bottomView = menuView;
    }

    /** Adds a bar button labelled {@code labelRes} that reports {@code id}. */
    public Button addBarButton(final int id, int labelRes) {
        FrameLayout frame = new FrameLayout(getContext());
        Button button = new Button(getContext());
        button.setText(labelRes);
        button.setTag(id);
        final int pos = barLayout.getChildCount();
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerMenuBar != null) {
                    listenerMenuBar.onMenuBar(getId(), id, 0, pos);
                }
            }
        });
        frame.addView(button);
        View redPoint = new View(getContext());
        redPoint.setBackgroundColor(Color.RED);
        redPoint.setVisibility(GONE);
        frame.addView(redPoint, new FrameLayout.LayoutParams(12, 12));
        barLayout.addView(frame, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        barButtons.put(id, frame);
        redPoints.put(id, redPoint);
        return button;
    }

    public void setCol(int col) {
        menuView.setCol(col);
    }

    public void setMenus(List<MenuItem> menus) {
        menuView.setMenus(menus);
    }

    public void setIWindowMenu(IWindowMenu listener) {
        menuView.setIWindowMenu(listener);
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        listenerMenuBar = listener;
    }

    public void setIRedPointListener(IRedPointListener listener) {
        redPointListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (redPointListener != null) {
            for (int i = 0; i < redPoints.size(); i++) {
                redPointListener.onViewShow(redPoints.keyAt(i), redPoints.valueAt(i));
            }
        }
    }
}
