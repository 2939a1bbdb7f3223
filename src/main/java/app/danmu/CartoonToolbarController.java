package app.danmu;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;
import com.vellelor.cata.akmh.R;

/**
 * The comic reader's danmu bar over the pages: the page it belongs to and that page's danmu count,
 * shown at the bottom of a parent, played while danmu is on and the reader is active and not
 * frozen. It follows the reader's view (pager or list), its scroll state and visible rows, and a
 * touch hold; delayHide hides it after a while.
 */
public class CartoonToolbarController {
    /** A finger is on the reader (between onTouchStart and onTouchEnd). */
    public static volatile boolean sTouching;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public View attachedView;
    public TextView barView;
    public CartoonPaintPage page;
    public boolean active;
    public boolean frozen;
    public boolean danmuEnabled = true;
    public boolean playing;
    public boolean touchHold;
    public int scrollState;
    public int visibleCount;
    public int firstVisibleItem;
    public final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public static void onTouchStart() {
        sTouching = true;
    }

    public static void onTouchEnd() {
        sTouching = false;
    }

    public void attachView(View view) {
        attachedView = view;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            frozen = false;
        }
        updatePlaying();
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        updatePlaying();
    }

    public void setDanmuEnabled(boolean enabled) {
        danmuEnabled = enabled;
        setVisibility(enabled ? View.VISIBLE : View.GONE);
        updatePlaying();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    private void updatePlaying() {
        playing = active && !frozen && danmuEnabled;
    }

    /** Plays from the start of the page again, at {@code position}. */
    public void restart(int position, boolean play) {
        firstVisibleItem = position;
        playing = play && danmuEnabled;
        refreshBar();
    }

    public void setPage(CartoonPaintPage page) {
        this.page = page;
        refreshBar();
    }

    public CartoonPaintPage getPage() {
        return page;
    }

    /** Shows the bar at the bottom of {@code parent}. */
    public void show(Activity activity, ViewGroup parent, int mode) {
        if (barView == null) {
            barView = new TextView(activity);
            barView.setBackgroundResource(R.color.cartoon_danmu_bar_bg);
            barView.setTextColor(0xFFFFFFFF);
        }
        if (barView.getParent() == null) {
            parent.addView(barView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setVisibility(danmuEnabled ? View.VISIBLE : View.GONE);
        refreshBar();
    }

    public void dismiss() {
        handler.removeCallbacks(hideTask);
        if (barView != null && barView.getParent() != null) {
            ((ViewGroup) barView.getParent()).removeView(barView);
        }
        playing = false;
    }

    public void setVisibility(int visibility) {
        if (barView != null) {
            barView.setVisibility(visibility);
        }
    }

    public void delayHide(long delayMillis) {
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, delayMillis);
    }

    private void refreshBar() {
        if (barView == null || page == null || page.paintHead == null) {
            return;
        }
        Integer count = page.paintHead.mChapteDanmuCounts.get(page.pageIndex);
        barView.setText(barView.getContext().getString(R.string.cartoon_danmu_count, page.pageIndex,
                count == null ? 0 : count));
    }

    public void setTouchHold(boolean hold) {
        touchHold = hold;
    }

    public void setScrollState(int state) {
        scrollState = state;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void setVisibleCount(int count) {
        visibleCount = count;
    }


    public void setFirstVisibleItem(int position) {
        firstVisibleItem = position;
    }
}
