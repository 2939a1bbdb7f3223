/*
 * Contract of a pull-to-refresh container around a refreshable view of type T. It exposes the pull
 * mode and state and proxies for styling the loading layouts. It also takes refresh and pull-event
 * listeners and controls whether a refresh is shown or finished. OverscrollHelper relies on the
 * mode, state, refreshing and over-scroll queries to decide how to react to over-scroll.
 */
package ui.pulltorefresh;

import android.view.View;
import android.view.animation.Interpolator;

import com.torbedor.iReader.bookshelf.rec.library.PullToRefreshBase;

public abstract interface PullToRefreshView<T extends View>
{
  public abstract PullToRefreshBase.Mode getCurrentMode();

  public abstract T getRefreshableView();

  public abstract PullLabels getLoadingLayoutProxy();

  /**
   * The two flags choose which loading layouts the returned proxy covers.
   */
  public abstract PullLabels getLoadingLayoutProxy(boolean includeHeader, boolean includeFooter);

  public abstract PullToRefreshBase.Mode getMode();

  public abstract PullToRefreshBase.State getState();

  public abstract boolean isPullToRefreshEnabled();

  public abstract boolean isPullToRefreshOverScrollEnabled();

  public abstract boolean isRefreshing();

  public abstract boolean isReadyForPullStart();

  public abstract boolean isFilterTouchEvents();

  public abstract boolean isScrollingWhileRefreshingEnabled();

  public abstract boolean isShowViewWhileRefreshing();

  public abstract void onRefreshComplete();

  public abstract void setFilterTouchEvents(boolean filterEvents);

  public abstract void setMode(PullToRefreshBase.Mode mode);

  public abstract void setOnPullEventListener(PullToRefreshBase.OnPullEventListener<T> listener);

  /**
   * Overloads accept either listener form, so one setter name serves both.
   */
  public abstract void setOnRefreshListener(PullToRefreshBase.OnRefreshListener<T> listener);

  public abstract void setOnRefreshListener(PullToRefreshBase.OnRefreshListener2<T> listener);

  public abstract void setPullToRefreshOverScrollEnabled(boolean enabled);

  public abstract void setRefreshing();

  public abstract void setRefreshing(boolean smoothScroll);

  public abstract void setScrollAnimationInterpolator(Interpolator interpolator);

  public abstract void setScrollingWhileRefreshingEnabled(boolean enabled);

  public abstract void setShowViewWhileRefreshing(boolean showView);
}
