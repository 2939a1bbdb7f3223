package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import chapter.ChapterEdgeListener;

/**
 * The page-mode reader: a ViewPager that tells its edge listener when a drag goes on past the
 * first or the last page, and whose taps turn pages or open the menu (CartoonTapHelper).
 */
public class CartoonViewPager extends ViewPager {
    /** The pager's page-change listener, under the name the reader implements. */
    public interface PageChangeCallback extends ViewPager.OnPageChangeListener {
    }

    public ChapterEdgeListener overScrollListener;
    public final CartoonTapHelper tapHelper;
    public float downX;

    public CartoonViewPager(Context context) {
        this(context, null);
    }

    public CartoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapHelper = new CartoonTapHelper(context, this);
    }

    public void setOverScrollListener(ChapterEdgeListener listener) {
        overScrollListener = listener;
    }

    public int getCurrentPosition() {
        return getCurrentItem();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapHelper.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && overScrollListener != null
                && getAdapter() != null) {
            float dx = event.getX() - downX;
            int slop = getWidth() / 8;
            if (dx > slop && getCurrentItem() == 0) {
                overScrollListener.onFirstChapter();
            } else if (dx < -slop && getCurrentItem() == getAdapter().getCount() - 1) {
                overScrollListener.onLastChapter();
            }
        }
        return super.onTouchEvent(event);
    }
}
