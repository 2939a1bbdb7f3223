/*
 * Shows the pages as a vertical scrolling list and turns two gestures into reader events. A
 * touch-driven pull past the first or last row calls the edge listener's onFirstChapter or
 * onLastChapter. Every touch also goes to a CartoonTapHelper before the list handles it, so taps
 * post reader messages while scrolling keeps working. ScrollCallback lets the reader receive the
 * list's scroll events with AdapterView parameters.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import chapter.ChapterEdgeListener;

/**
 * The list-mode reader: pages one under another. A pull past the top or the bottom tells the edge
 * listener; taps go through CartoonTapHelper.
 */
public class CartoonListView extends ListView {
    /** The list's scroll listener, under the names the reader implements. */
    public interface ScrollCallback extends AbsListView.OnScrollListener {
        /**
         * Receives the same arguments as AbsListView's onScroll, with the view passed as an
         * AdapterView.
         */
        void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onScrollStateChanged(AdapterView view, int state);

        /**
         * The list calls the AbsListView versions; these defaults cast and forward to the
         * AdapterView versions, so an implementer writes only the two methods above.
         */
        @Override
        default void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            onScroll((AdapterView) view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        default void onScrollStateChanged(AbsListView view, int scrollState) {
            onScrollStateChanged((AdapterView) view, scrollState);
        }
    }

    public ChapterEdgeListener overScrollListener;
    public final CartoonTapHelper tapHelper;

    public CartoonListView(Context context) {
        this(context, null);
    }

    public CartoonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapHelper = new CartoonTapHelper(context, this);
    }

    public void setOverScrollListener(ChapterEdgeListener listener) {
        overScrollListener = listener;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only touch-driven overscroll counts, not a fling (isTouchEvent false). A negative deltaY
        // with the first row visible means a pull past the top; a positive one with the last row
        // visible means a pull past the bottom. The listener fires on every such call, not once
        // per pull.
        if (isTouchEvent && overScrollListener != null && deltaY != 0) {
            if (deltaY < 0 && getFirstVisiblePosition() == 0) {
                overScrollListener.onFirstChapter();
            } else if (deltaY > 0 && getAdapter() != null && getLastVisiblePosition() == getAdapter().getCount() - 1) {
                overScrollListener.onLastChapter();
            }
        }
        // super always runs, so the list's own overscroll behaviour is unchanged whether or not
        // the listener fired.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap helper sees every event first and its return value is ignored, so the list still
        // scrolls and flings on the same touches.
        tapHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
