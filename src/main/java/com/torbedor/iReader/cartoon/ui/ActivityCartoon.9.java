/*
 * Runs the cartoon reader screen in both paged and continuous-list modes. The pager and list
 * listeners turn scroll states into Boolean broadcasts on a shared observable: TRUE for states 0
 * and 1, FALSE for state 2. They also store the newly visible chapter and page as the read
 * position. When a boundary page comes into view, they request the neighbouring chapter: a page
 * with index Integer.MIN_VALUE leads to the previous chapter, and one with Integer.MAX_VALUE to
 * the next. The lifecycle hooks replay results that arrived while the screen was away, and they
 * start or stop the read-duration tracker, the toolbar and the orientation listener.
 */
package com.torbedor.iReader.cartoon.ui;
import android.content.Intent;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import java.util.List;
import java.util.Observable;
import cartoon.CartoonBook;
import cartoon.CartoonUtil;

import app.danmu.CartoonToolbarController;
import cartoonlist.CartoonDownloadManager;
import cartoonlist.CartoonActionCallback;

import app.order.CartoonDownloader;

import marker.CartoonMarker;

import config.DeviceConfig;

/**
 * Reader activity that also receives cartoon action and sale callbacks; its public fields are
 * shared with the inner listeners and the lifecycle methods below.
 */
public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback,
                                                      CartoonSaleView.SaleListener {

    public CartoonBook bookController;
    public ZyEditorView editorView;
    public CartoonToolbarController bottomMenu;
    public ReadDuration readDuration;
    public View anchorView;
    public CartoonMarker downloadController;
    public OrientationEventListener orientationListener;
    public CartoonInfoView infoView;
    public int scrollState;
    public boolean isReading;
    public String bookKey;
    public boolean addedToShelf;
    /**
     * Starts at -1, meaning no position has been recorded yet.
     */
    public int currentPosition = -1;
    public CartoonObservable pageObservable = new CartoonObservable();
    /**
     * Both flags are reset to false in onResume after the book has been added to the shelf.
     */
    public boolean isFullscreen = false;
    public boolean isLoading = false;

    /**
     * java.util.Observable only notifies observers when its changed flag is set, and it clears
     * that flag after each notify. Calling setChanged first makes every call reach the observers,
     * even when the same Boolean is sent twice in a row.
     */
    public class CartoonObservable extends Observable {
        @Override
        public void notifyObservers(Object object) {
            setChanged();
            super.notifyObservers(object);
        }
    }

    /**
     * Swipe gestures are disabled and the screen reports itself as a reading page without a
     * translucent system bar; night-mode changes need no handling here.
     */
    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void onNightChanged() {

    }

    /**
     * Paged-mode callback; the scroll offsets are ignored and only state and selection changes
     * matter.
     */
    public class PageChangeListener implements CartoonViewPager.PageChangeCallback {
        public PageChangeListener() {

        }

        @Override
        public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // A state other than 0, 1 or 2 sends no broadcast, but it is still passed on to the
            // toolbar below.
            switch (state) {
                case 2:
                    ActivityCartoon.getPageObservable(ActivityCartoon.this).notifyObservers(Boolean.FALSE);
                    break;

                case 0:
                case 1:
                    ActivityCartoon.getPageObservable(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
                    break;
            }
            ActivityCartoon.getToolbarController(ActivityCartoon.this).setScrollState(state);
        }

        @Override
        public void onPageSelected(int position) {
            // A position with no page behind it is ignored entirely, including the boundary check.
            CartoonPaintHead.CartoonPaintPage paintPage = ActivityCartoon.getPagerAdapter(ActivityCartoon.this).get(position);
            if (paintPage == null) {
                return;
            }
            // Only pages with a paint head move the read position; the position is stored before
            // the head is applied and the book state refreshed.
            if (paintPage.paintHead != null) {
                ActivityCartoon.getBookController(ActivityCartoon.this).setReadPosition(paintPage.paintHead.mChapID, paintPage.pageIndex);
                ActivityCartoon.applyPaintHead(ActivityCartoon.this, paintPage);
                ActivityCartoon.refreshBookState(ActivityCartoon.this);
            }

            // Example: if the first loaded chapter id is 5, moving onto the start page requests
            // chapter 4; if the last is 7, the end page requests chapter 8.
            final int defaultSpace = 1;
            // marker pages before the first and after the last page load the neighbouring chapter
            if (paintPage.pageIndex == Integer.MIN_VALUE) {
                int firstId = ActivityCartoon.getPagerAdapter(ActivityCartoon.this).getFirstChapterId();
                int targetId = firstId - defaultSpace;
                ActivityCartoon.callLoadPage(ActivityCartoon.this, targetId, 11);
                return;
            } else if (paintPage.pageIndex == Integer.MAX_VALUE) {
                int lastId = ActivityCartoon.getPagerAdapter(ActivityCartoon.this).getLastChapterId();
                int targetId = lastId + defaultSpace;
                ActivityCartoon.callLoadPage(ActivityCartoon.this, targetId, 11);
                return;
            }

        }

    }

    /**
     * Continuous-list callback; it tracks the current page while scrolling and frees pages that
     * have scrolled well above the screen.
     */
    public class ListScrollListener implements CartoonListView.ScrollCallback {
        public ListScrollListener() {

        }

        @Override
        public void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The cast compiles only because CartoonPageView is a RelativeLayout; the list is
            // expected to hold only such views.
            RelativeLayout firstChild = (CartoonPageView) view.getChildAt(0);
            int position;
            // a first child scrolled more than half out counts as gone
            if (firstChild != null && firstChild.getBottom() < view.getHeight() / 2) {
                // Example: with a list height of 1000 and a first child whose bottom is at 400,
                // 400 < 500, so the next item is treated as the current one.
                position = firstVisibleItem + 1;
            } else {
                position = firstVisibleItem;
            }
            CartoonPaintHead.CartoonPaintPage item = (CartoonPaintHead.CartoonPaintPage) ActivityCartoon.getListAdapter(ActivityCartoon.this)
                    .getItem(position);
            // Recycling targets the item two before the current position, not two before
            // firstVisibleItem. Example: with firstVisibleItem 5 and the first child more than
            // half gone, position is 6 and item 4 is recycled; otherwise item 3 is.
            int recyclePosition = firstVisibleItem - 2;
            if (recyclePosition >= 0 && ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(recyclePosition) != null) {
                CartoonDownloadManager adapter = ActivityCartoon.getListAdapter(ActivityCartoon.this);
                position -= 2;
                if ((CartoonPaintHead.CartoonPaintPage) adapter.getItem(position) != null) {
                    ((CartoonPaintHead.CartoonPaintPage) ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(position)).recycle();
                }
            }
            // The read position is written only when the chapter or page differs from the stored
            // one, so repeated scroll callbacks on the same page do no work.
            if (item != null && item.paintHead != null && (ActivityCartoon.getBookController(ActivityCartoon.this).readChapterId
                    != item.paintHead.mChapID || ActivityCartoon.getBookController(ActivityCartoon.this).readPageIndex != item.pageIndex)) {
                ActivityCartoon.getBookController(ActivityCartoon.this).setReadPosition(item.paintHead.mChapID, item.pageIndex);
                ActivityCartoon.applyPaintHead(ActivityCartoon.this, item);
            }
            // Any scroll event moves a toolbar scroll state of 0 to -1.
            if (ActivityCartoon.getToolbarController(ActivityCartoon.this).getScrollState() == 0) {
                ActivityCartoon.getToolbarController(ActivityCartoon.this).setScrollState(-1);
            }
        }

        @Override
        public void onScrollStateChanged(AdapterView view, int state) {
            // The state is stored and passed to the toolbar before any broadcast, so both see it
            // even for states 1 and 2.
            ActivityCartoon.setListScrollState(ActivityCartoon.this, state);
            ActivityCartoon.getToolbarController(ActivityCartoon.this).setScrollState(state);
            if (state != 0) {
                if (state != 1) {
                    if (state == 2) {
                        ActivityCartoon.getPageObservable(ActivityCartoon.this).notifyObservers(Boolean.FALSE);
                    }
                } else {
                    ActivityCartoon.getPageObservable(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
                }
            } else {
                // Only state 0 runs the settle logic below: refresh, sync the current page, and
                // check both ends for chapter loading.
                ActivityCartoon.getPageObservable(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
                int firstVisiblePosition = ActivityCartoon.getListView(ActivityCartoon.this).getFirstVisiblePosition();
                int childCount = ActivityCartoon.getListView(ActivityCartoon.this).getChildCount();
                int count = ActivityCartoon.getListAdapter(ActivityCartoon.this).getCount();
                // Example: with first visible 10 and 3 children, the last visible is 12; both ends
                // must fall inside the adapter count before any item is read.
                int lastVisiblePosition = firstVisiblePosition + childCount - 1;
                // The chapter is read before the current item updates the read position at the end
                // of this settle, so the ±1 chapter loads below are relative to the earlier
                // chapter.
                int chapterId = ActivityCartoon.getBookController(ActivityCartoon.this).getReadChapterIndex();
                ActivityCartoon.refreshBookState(ActivityCartoon.this);
                if (firstVisiblePosition >= 0 && firstVisiblePosition < count && lastVisiblePosition >= 0 && lastVisiblePosition < count) {
                    CartoonPaintHead.CartoonPaintPage item = (CartoonPaintHead.CartoonPaintPage) ActivityCartoon.getListAdapter(ActivityCartoon.this)
                            .getItem(firstVisiblePosition);
                    CartoonPaintHead.CartoonPaintPage lastItem = (CartoonPaintHead.CartoonPaintPage) ActivityCartoon.getListAdapter(ActivityCartoon.this)
                            .getItem(lastVisiblePosition);
                    if (item != null && lastItem != null) {
                        ActivityCartoon.getToolbarController(ActivityCartoon.this).setVisibleCount(childCount);
                        int atBoundary = 0;
                        RelativeLayout firstChild = (CartoonPageView) view.getChildAt(0);
                        // Uses the same half-height rule as onScroll to choose the current item.
                        int currentIndex = firstChild != null && firstChild.getBottom() < view.getHeight() / 2
                                ? firstVisiblePosition + 1 : firstVisiblePosition;
                        CartoonPaintHead.CartoonPaintPage currentItem = (CartoonPaintHead.CartoonPaintPage) ActivityCartoon.getListAdapter(ActivityCartoon.this)
                                .getItem(currentIndex);
                        if (currentItem != null && currentItem.paintHead != null) {
                            ActivityCartoon.applyPaintHead(ActivityCartoon.this, currentItem);
                            ActivityCartoon.getBookController(ActivityCartoon.this).setReadPosition(currentItem.paintHead.mChapID, currentItem.pageIndex);
                        }
                        CartoonPaintHead head;
                        // The item is already known to be non-null here, so the flag depends on a
                        // missing paint head or a page index equal to the head's page size.
                        if (item == null || (head = item.paintHead) == null || head.getPageSize() == item.pageIndex) {
                            atBoundary = 1;
                        }
                        // The start page at the top loads the previous chapter and ends the
                        // handler, so the end-page check is skipped.
                        if (item.pageIndex == Integer.MIN_VALUE && atBoundary != 0) {
                            ActivityCartoon.callLoadPage(ActivityCartoon.this, chapterId - 1, 11);
                            return;
                        }
                        if (lastItem.pageIndex == Integer.MAX_VALUE && atBoundary != 0) {
                            if (view.getChildCount() > 0) {
                                RelativeLayout lastChild = (CartoonPageView) view.getChildAt(view.getChildCount() - 1);
                                // The next chapter loads only when the last child's top is above
                                // the list's bottom edge, which means it is at least partly on
                                // screen; with no children, it loads unconditionally.
                                if (lastChild != null && lastChild.getTop() < view.getHeight()) {
                                    ActivityCartoon.callLoadPage(ActivityCartoon.this, chapterId + 1, 11);
                                }
                            } else {
                                ActivityCartoon.callLoadPage(ActivityCartoon.this, chapterId + 1, 11);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isDanmuVisible;
    public CartoonPageView pageView2;
    public DanmuInfoView danmuInfoView;
    public boolean hasPendingInfo;
    public String bookId;


    @Override
    public void onResume() {
        // Padding is applied and the TRUE broadcast is sent before super.onResume runs.
        applyLayoutPadding();
        pageObservable.notifyObservers(Boolean.TRUE);
        super.onResume();

        bookKey = CartoonUtil.generateBookKey();

        updateOfflineTip();
        registerTimeReceiver();
        scheduleRest();
        updateSystemBar();
        hideNavigationBar();
        // isReading is set to true here but never set back to false in this method.
        if(CartoonDownloader.getInstance().isReadyToDownload()){
            isReading=true;
        }
        updateAutoOrderState();
        updateOrientation();

        setBrightnessToConfig();

        CartoonHeadResult pendingHead = CartoonHelper.getPendingHeadResult();
        // The pending chapter result is delivered once and then cleared, so a later resume does
        // not replay it.
        if (pendingHead != null) {
            onChapterResult(pendingHead);
            CartoonHelper.setPendingHead(null);
        }

        List<CartoonDownloadResult> pendingDownloads = CartoonHelper.takePendingDownloads();
        // Only the first pending result that matches the current read chapter and page is
        // delivered. All pending results are then cleared, including those that did not match.
        if (pendingDownloads != null && pendingDownloads.size() > 0) {
            for(CartoonDownloadResult result:pendingDownloads){
                if(result!=null&&result.mPaintId==bookController.getReadChapterIndex()&&result.mPageId==bookController.getReadPageIndex()){
                    onDownloadResult2(result);
                    break;
                }
            }
            CartoonHelper.clearPendingDownloads();
        }


        // Runs once after the book has been added to the shelf: it resets the flags, restores the
        // page and clears the marker.
        if (addedToShelf) {
            isFullscreen = false;
            isLoading = false;
            restoreCurrentPage();
            addedToShelf = false;
        }

        // The tracker is created once and reused; its book details are set again and it is
        // restarted on every resume.
        if (readDuration == null) {
            readDuration = ReadDuration.create();
        }
        readDuration
                .setReadType("read")
                .setBookId(bookController.getBookId())
                .setBookSrc(bookController.getBookSrc())
                .setBookType("epub");
        readDuration.start();

        editorView.onResume();

        bookController.loadUpdateNotifyState();

        bottomMenu.setActive(true);

        // The orientation listener runs only when the sensor setting is on and the screen is not
        // portrait; onPause always disables it.
        if (orientationListener != null && DeviceConfig.sensorEnabled && !isScreenPortrait()) {
            orientationListener.enable();
        }

        // With the top info bar disabled, the anchor view is detached from its parent. Otherwise,
        // a pending info load runs only when a non-empty book id exists.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar) {
            if (anchorView == null) {
                return;
            }
            if (anchorView.getParent() != null) {
                ((ViewGroup)anchorView.getParent()).removeView(anchorView);
            }
        } else if (hasPendingInfo && !TextUtils.isEmpty(bookId)) {
            loadCartoon(bookId);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: FALSE is broadcast before super.onPause, and the chapter is marked
        // read before the editor, toolbar and tracker are stopped.
        pageObservable.notifyObservers(Boolean.FALSE);
        super.onPause();
        unregisterPayReceiver();
        removePendingMessage();
        if (bookController != null) {
            bookController.markChapterRead();
        }

        editorView.onPause();
        bottomMenu.setActive(false);

        if (orientationListener != null) {
            orientationListener.disable();
        }
        readDuration.pause();
        bottomMenu.setFrozen(true);

        // The download controller is released on every pause.
        if (downloadController != null) {
            downloadController.release();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // The reading-duration event is sent after super.onStop, once the tracker was already
        // paused in onPause.
        readDuration.event(false);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus resets the window layout; losing it marks the chapter read, as onPause
        // does.
        if (hasFocus) {
            resetWindowLayout();
        }
        if (bookController != null && hasFocus == false) {
            bookController.markChapterRead();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }



    private void placeholder() {

    }



}
