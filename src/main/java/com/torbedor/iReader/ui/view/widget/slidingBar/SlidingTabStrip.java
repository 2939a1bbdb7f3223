/*
 * Draws one equal-width tab per page of a ViewPager and keeps the selected tab in step with the
 * pager. setViewPager rebuilds the tabs from the adapter's count and titles. It also registers a
 * single internal page listener, which marks the selected tab and forwards every page event to the
 * delegate page listener. A tab tap goes only to the tab click listener; moving the pager is left
 * to that listener. Both delegates are read when events arrive, so they can be set before or after
 * setViewPager.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one a pager's page (titled by its adapter): a tap goes to the tab click listener,
 * page changes to the delegate page listener, and the selected tab is marked.
 */
public class SlidingTabStrip extends LinearLayout {
    /** A tap on a tab. */
    public interface TabClickListener {
        void onTabClick(int position);
    }

    public ViewPager viewPager;
    public TabClickListener tabClickListener;
    public ViewPager.OnPageChangeListener delegatePageListener;
    private ViewPager.OnPageChangeListener pageListener;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        // Detaches the listener from the old pager, so binding again doesn't leave it marking tabs
        // for two pagers.
        if (viewPager != null && pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        removeAllViews();
        // A pager without an adapter gets no tabs, but its listener is still registered.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Each tab's click needs its own final copy of the index, so it reports its own
            // position.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(position);
                    }
                }
            });
            // Zero width with weight 1 splits the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Marking comes before the delegate call, so the delegate sees the new tab already
                // selected.
                markSelected(position);
                if (delegatePageListener != null) {
                    delegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrollStateChanged(state);
                }
            }
        };
        pager.addOnPageChangeListener(pageListener);
        // Marks the pager's current page right away, since onPageSelected fires only on later
        // changes.
        markSelected(pager.getCurrentItem());
    }

    private void markSelected(int position) {
        // Exactly one child is selected when position is in range; with 3 tabs and position 1,
        // only the middle tab is. A position out of range leaves none selected.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public void setDelegateTabClickListener(TabClickListener listener) {
        tabClickListener = listener;
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }
}
