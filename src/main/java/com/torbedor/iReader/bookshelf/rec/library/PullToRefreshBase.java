/*
 * Adds the wrapped view so that it fills the container, and keeps the pull mode and refresh state
 * that callers set and read. Setting the state back to RESET scrolls the container to its rest
 * position. The scroll axis from getScrollOrientation sets both the layout orientation and the
 * axis that setHeaderScroll moves along.
 */
package com.torbedor.iReader.bookshelf.rec.library;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A container that wraps a scrollable view and, when it is pulled or flung past its start or
 * end, scrolls itself to show the header or footer (ui.pulltorefresh.OverscrollHelper drives this
 * from the wrapped view's overscroll).
 */
public class PullToRefreshBase<T extends View> extends LinearLayout {
    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private boolean showViewWhileRefreshing;

    public PullToRefreshBase(Context context, T refreshableView) {
        super(context);
        this.refreshableView = refreshableView;
        // getScrollOrientation is called from the constructor, so a subclass override runs before
        // that subclass's own fields are set. Here it returns VERTICAL, so children stack from top
        // to bottom.
        setOrientation(getScrollOrientation() == Orientation.VERTICAL ? VERTICAL : HORIZONTAL);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public Orientation getScrollOrientation() {
        return Orientation.VERTICAL;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        // Only RESET moves the view, back to scroll 0, which hides both header and footer.
        // REFRESHING and OVERSCROLLING leave the current scroll as it is.
        if (state == State.RESET) {
            setHeaderScroll(0);
        }
    }

    public boolean isPullToRefreshEnabled() {
        return mode.permitsPullToRefresh();
    }

    public boolean isPullToRefreshOverScrollEnabled() {
        // Both must hold: a mode other than DISABLED, and the helper's check on the wrapped view.
        return isPullToRefreshEnabled() && ui.pulltorefresh.OverscrollHelper.isOverScrollEnabled(refreshableView);
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    public boolean isShowViewWhileRefreshing() {
        return showViewWhileRefreshing;
    }

    public void setShowViewWhileRefreshing(boolean showView) {
        showViewWhileRefreshing = showView;
    }

    /** Moves the header (negative values) or footer (positive values) into view. */
    public void setHeaderScroll(int value) {
        // For example, -120 on the vertical axis uncovers 120 pixels above the wrapped view. The
        // other axis is always held at 0.
        if (getScrollOrientation() == Orientation.VERTICAL) {
            scrollTo(0, value);
        } else {
            scrollTo(value, 0);
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public enum State {
        RESET, REFRESHING, OVERSCROLLING
    }

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        /**
         * DISABLED is the only mode that turns pulling off; BOTH counts for header and footer
         * alike in the two checks below.
         */
        public boolean permitsPullToRefresh() {
            return this != DISABLED;
        }

        public boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        public boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }
}
