/*
 * Turns an over-scroll callback on a pull-to-refresh view into scrolling of its loading layout and
 * changes of its state. It picks the horizontal or vertical values from the view's scroll
 * orientation. Work is done only when over-scroll pulling is enabled and no refresh is running.
 * Non-touch movement past either end scrolls the header or footer by the scaled overshoot and
 * marks the view OVERSCROLLING. The view goes back to RESET when movement settles within the
 * threshold of an end or a touch arrives during over-scroll.
 */
package ui.pulltorefresh;

import android.annotation.TargetApi;
import android.view.View;

import com.torbedor.iReader.bookshelf.rec.library.PullToRefreshBase;

@TargetApi(9)
public final class OverscrollHelper
{
  public static final float SCALE_FACTOR = 1.0F;
  public static final String TAG = "OverscrollHelper";

  public static boolean isOverScrollEnabled(View view)
  {
    // Only OVER_SCROLL_NEVER counts as disabled.
    return view.getOverScrollMode() != View.OVER_SCROLL_NEVER;
  }

  public static void overScrollBy(PullToRefreshBase<?> refreshView, int deltaX, int scrollX, int deltaY, int scrollY, int scrollRange, boolean isTouchEvent)
  {
    overScrollWithScale(refreshView, deltaX, scrollX, deltaY, scrollY, scrollRange, 0, 1.0F, isTouchEvent);
  }

  public static void overScrollByDefault(PullToRefreshBase<?> refreshView, int deltaX, int scrollX, int deltaY, int scrollY, boolean isTouchEvent)
  {
    // A scroll range of 0 treats the content as not scrollable, so any positive result counts as
    // past the far end.
    overScrollBy(refreshView, deltaX, scrollX, deltaY, scrollY, 0, isTouchEvent);
  }

  public static void overScrollWithScale(PullToRefreshBase<?> refreshView, int deltaX, int scrollX, int deltaY, int scrollY, int scrollRange, int fuzzyThreshold, float scaleFactor, boolean isTouchEvent)
  {
    int currentScroll;
    int delta;
    int scrollValue;
    switch (refreshView.getScrollOrientation())
    {
    case HORIZONTAL:
      currentScroll = refreshView.getScrollX();
      delta = deltaX;
      scrollValue = scrollX;
      break;
    default:
      currentScroll = refreshView.getScrollY();
      delta = deltaY;
      scrollValue = scrollY;
      break;
    }

    if (refreshView.isPullToRefreshOverScrollEnabled() && !refreshView.isRefreshing())
    {
      PullToRefreshBase.Mode mode = refreshView.getMode();
      // Only non-touch movement such as a fling drives the loading layout; touches are handled in
      // the last branch.
      if (mode.permitsPullToRefresh() && !isTouchEvent && delta != 0)
      {
        int newScrollValue = delta + scrollValue;
        // Past the start: with scrollY 0, deltaY -30, threshold 0 and scale 1, the new value is
        // -30 and the header scrolls to -30.
        if (newScrollValue < 0 - fuzzyThreshold)
        {
          if (mode.showHeaderLoadingLayout())
          {
            if (currentScroll == 0)
              refreshView.setState(PullToRefreshBase.State.OVERSCROLLING);
            refreshView.setHeaderScroll((int)(scaleFactor * (currentScroll + newScrollValue)));
          }
        }
        else if (newScrollValue > scrollRange + fuzzyThreshold)
        {
          if (mode.showFooterLoadingLayout())
          {
            if (currentScroll == 0)
              refreshView.setState(PullToRefreshBase.State.OVERSCROLLING);
            refreshView.setHeaderScroll((int)(scaleFactor * (currentScroll + newScrollValue - scrollRange)));
          }
        }
        else if (Math.abs(newScrollValue) <= fuzzyThreshold || Math.abs(newScrollValue - scrollRange) <= fuzzyThreshold)
        {
          refreshView.setState(PullToRefreshBase.State.RESET);
        }
      }
      else if (isTouchEvent && PullToRefreshBase.State.OVERSCROLLING == refreshView.getState())
      {
        refreshView.setState(PullToRefreshBase.State.RESET);
      }
    }
  }
}
