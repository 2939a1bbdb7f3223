/*
 * Drives a comic reading screen that shows pages either in a paged view pager or a scrolling list,
 * chosen by the read mode for the current orientation, and sends boundary events, bookmarks,
 * message views and finishing through whichever one is active. Static accessor methods let other
 * classes read fields and call private methods such as showing page info, updating read state,
 * applying padding and finishing. The flags headReached and tailReached make the first-chapter and
 * read-over adjustments run only once while they stay set. On finish, progress is reported and
 * saved, downloads and auto-order state are cleared, and observers and the page cache are dropped.
 * The result intent then carries end-of-book details back to the caller.
 */
package com.torbedor.iReader.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.HwDisplayRegionExUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Observable;

import app.shelf.BookShelfManager;
import cartoon.CartoonBook;

import reader.CartoonReadAdapter;
import reader.CartoonListAdapter;
import reader.CartoonActionCallback;

import cache.CartoonPageCache;

import app.cloud.NoteCloudManager;

import app.order.CartoonDownloader;

import navigation.ActivityNavigator;

import order.AutoOrderManager;

import marker.CartoonMarker;
import device.CartoonLoginHelper;
import device.DeviceConfig;

import danmu.CartoonDanmuManager;

/**
 * getReadView and getCurrentAdapter must stay in step, since both choose between the pager and the
 * list from the same CartoonHelper.isPageMode check.
 */
public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback, CartoonSaleView.SaleListener {
    public static boolean sEnabled = true;
    public static final int PRELOAD_COUNT = 3;
    public CartoonViewPager viewPager;
    public CartoonListView listView;
    public CartoonInfoView infoView;
    public CartoonPagerAdaper pagerAdapter;
    public RelativeLayout rootLayout;
    public CartoonListAdapter listAdapter;
    public int screenOffTimeout;
    /**
     * Set once by onReadOver and never cleared here, so the tail adjustment of the adapter and
     * position happens a single time.
     */
    public boolean tailReached;
    public boolean readOver;
    /**
     * Set once by onFirstChapter, so later first-chapter hits only show the toast.
     */
    public boolean headReached;
    public boolean reading;
    public int landscapeReadMode;
    public CartoonBook bookController;
    public ConfigChanger configChanger;
    public SparseArray<CartoonPaintHead> paintHeads;
    public boolean editing;
    public ZyEditorView editorView;
    public CartoonMarker marker;
    public SystemBarTintManager systemBarTintManager;
    public boolean started;
    public View messageView;
    public CartoonDanmuManager.Listener danmuListener;
    public Runnable floatMessageRunnable;
    public Display display;
    /**
     * Starts at -1 while landscapeReadMode starts at 0; both are passed to
     * CartoonHelper.isPageMode together with the current orientation.
     */
    public int portraitReadMode = -1;
    public CartoonObservable pageObservable = new CartoonObservable();
    public boolean floatShown = false;
    /**
     * -1 means not yet worked out; applyLayoutPadding sets 1 for a 90 degree rotation and 2 for
     * 270 degrees.
     */
    public int layoutMode = -1;

    /**
     * Observable that always marks itself as changed before notifying.
     */
    public class CartoonObservable extends Observable {
        /**
         * java.util.Observable only delivers when its changed flag is set and clears the flag
         * after each delivery, so setting it here makes every call reach all observers.
         */
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    }

    /**
     * These static helpers give outside classes and anonymous runnables a way to reach private
     * members and fields of this activity.
     */
    public static void accessShowPageInfo(ActivityCartoon cartoon, CartoonPaintHead.Page page) {
        cartoon.showPageInfo(page);
    }

    public static void accessUpdateReadState(ActivityCartoon cartoon) {
        cartoon.updateReadState();
    }

    public static CartoonPagerAdaper getPagerAdapter(ActivityCartoon cartoon) {
        return cartoon.pagerAdapter;
    }

    public static void accessDoFinish(ActivityCartoon cartoon) {
        cartoon.doFinish();
    }

    /**
     * Returns the value it stored so a caller can assign and test in one expression.
     */
    public static boolean setEditing(ActivityCartoon cartoon, boolean value) {
        cartoon.editing = value;
        return value;
    }

    public static CartoonInfoView getInfoView(ActivityCartoon cartoon) {
        return cartoon.infoView;
    }

    public static void accessApplyLayoutPadding(ActivityCartoon cartoon) {
        cartoon.applyLayoutPadding();
    }

    public static ConfigChanger getConfigChanger(ActivityCartoon cartoon) {
        return cartoon.configChanger;
    }

    /**
     * The chapter name comes from the paint head of the current chapter index, or an empty string
     * when no head is cached for that index.
     */
    private void addBookmark() {
        TaskMgr.getInstance().addFeatureTask(7);
        CartoonPaintHead head = paintHeads.get(bookController.getReadChapterIndex());
        String name = head == null ? "" : head.mChapName;
        // An already bookmarked position is not added again; only the toast is shown.
        if (bookController.isBookmarked()) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        } else if (!bookController.addBookmark(name)) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        }
    }

    public static boolean isStarted(ActivityCartoon cartoon) {
        return cartoon.started;
    }

    /**
     * Returns the right edge of the left-bottom rounded-corner region plus 10dp, or 0 when there
     * is no such region; for example rect.right 40 with 10dp equal to 30px gives a left padding of
     * 70px.
     */
    private int getRoundCornerPadding() {
        // Keep content clear of the rounded corner on devices that report one
        if (CartoonLoginHelper.isRoundCornerSupported()) {
            Rect rect = HwDisplayRegionExUtil.getInstance()
                    .getDisplayRegion(HwDisplayRegionExUtil.DisplayAreaType.DISPLAY_AREA_TYPE_ROUND_CORNER,
                    HwDisplayRegionExUtil.DisplayRegionType.LEFT_BOTTOM);
            if (rect != null) {
                return rect.right + Util.dipToPixel2(10);
            }
        }
        return 0;
    }

    private void updateBarPadding(WindowCartoonRead read) {
        if (read == null) {
            return;
        }
        if (getWindow() == null) {
            return;
        }
        // When the decor view spans the full display width the bar gets navigation bar padding;
        // when it is narrower the system bar tint is turned off and the padding is zeroed.
        if (getWindow().getDecorView().getWidth() >= DeviceInfor.DisplayWidth()) {
            read.setBarPadding(getNavigationBarPadding(this));
        } else {
            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, false);
            read.setBarPadding(0);
        }
    }

    public static int accessScreenRotation(ActivityCartoon cartoon) {
        return cartoon.getScreenRotation();
    }

    /**
     * The message view comes from the proxy, and the field keeps it even when it is not added, so
     * removeMessageView can find it later.
     */
    private void addMessageView(Activity activity, BookBrowserProxy proxy) {
        View view = proxy.getMessageView(activity, getHandler());
        messageView = view;
        if (view == null) {
            return;
        }
        // A view that already has a parent is left where it is, because Android throws when
        // addView is given a view that already has a parent.
        if (view.getParent() != null) {
            return;
        }
        messageView.clearAnimation();
        if (rootLayout != null) {
            // -2 is WRAP_CONTENT; rule 11 aligns to the parent's right and rule 2 puts the view
            // above the danmu info text.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            params.addRule(11);
            params.addRule(2, R.id.tv_cartoon_bottom_danmu_info);
            params.bottomMargin = Util.dipToPixel2(5);
            rootLayout.addView(messageView, params);
            rootLayout.requestLayout();
        }
    }

    private void applyLayoutPadding() {
        // Does nothing unless the device config asks for layout padding.
        if (!DeviceConfig.needLayoutPadding) {
            return;
        }
        LinearLayout layout = infoView;
        if (layout != null) {
            if (APP.isScreenPortrait) {
                layout.setPadding(getRoundCornerPadding(), 0, 0, 0);
                // Only Vivo phones get the second step, which is posted so it runs after layout,
                // when the navigation bar state is known.
                if (!Util.isVivoPhone()) {
                    return;
                }
                infoView.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ActivityCartoon.getInfoView(ActivityCartoon.this)
                                .getLayoutParams();
                        // Without a navigation bar the info view gets a 12dp left padding; with
                        // one the padding is cleared.
                        if (!ActivityCartoon.this.phoneHasNav()) {
                            ActivityCartoon.getInfoView(ActivityCartoon.this).setPadding(Util.dipToPixel2(12), 0, 0, 0);
                        } else {
                            ActivityCartoon.getInfoView(ActivityCartoon.this).setPadding(0, 0, 0, 0);
                        }
                        // Setting the same layout params back asks the view to lay itself out
                        // again with the new padding.
                        ActivityCartoon.getInfoView(ActivityCartoon.this).setLayoutParams(layoutParams);
                    }
                });
            } else {
                // In landscape the info view always gets a 12dp left padding.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
                infoView.setLayoutParams(layoutParams);
                infoView.setPadding(Util.dipToPixel2(12), 0, 0, 0);
            }
        }
        // Map the display rotation to a layout mode once
        if (layoutMode == -1) {
            // Display rotation 1 is 90 degrees and 3 is 270 degrees; other rotations leave
            // layoutMode at -1, so the mapping is tried again on the next call.
            if (getScreenRotation() == 1) {
                layoutMode = 1;
            } else if (getScreenRotation() == 3) {
                layoutMode = 2;
            }
        }
        int mode = layoutMode;
        // Mode 2 needs read padding adjusted and mode 1 does not; both ask for a PDF refresh,
        // while -1 changes neither.
        if (mode != 1) {
            if (mode == 2) {
                setReadNeedAdjustPadding(true);
                setPdfNeedRefresh(true);
            }
        } else {
            setReadNeedAdjustPadding(false);
            setPdfNeedRefresh(true);
        }
    }

    private void openChapterTail() {
        // The book name is URL-encoded as UTF-8, a charset every Java platform must support, so
        // the catch is reached only if encoding fails for some other reason.
        try {
            String url = URL.appendURLParam(URL.URL_MORE_BOOK + bookController.getBookId() + "&bn="
                    + URLEncoder.encode(bookController.getBookItem().mName, "UTF-8"));
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (CartoonHelper.isFromOnline()) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            // The from-online flag is reset, so a later chapter tail opened without coming from
            // online does not reuse it.
            CartoonHelper.setFromOnline(false);
            Bundle bundle = new Bundle();
            bundle.putString("id", bookController.getBookId());
            bundle.putInt("chapterId", bookController.readChapterId);
            bundle.putInt("fromType", 1);
            if (bookController.getBookItem() != null) {
                bundle.putString("name", bookController.getBookItem().mName);
            }
            // overStatus is 1 for a finished book and 0 otherwise.
            if (!bookController.isFinished()) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            ActivityNavigator.startFragment(true, this, ActivityNavigator.getPluginPath("pluginwebdiff_bookstore2") + "/ChapterTailFragment",
                    bundle, -1, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    public static boolean setFloatShown(ActivityCartoon cartoon, boolean value) {
        cartoon.floatShown = value;
        return value;
    }

    private void onFirstChapter() {
        // The toast is shown on every call, before the once-only check.
        APP.showToast(R.string.tip_already_first_chapter);
        if (headReached) {
            return;
        }
        CartoonReadAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            // The adapter is told first so its data change is in place when the pager is notified
            // and the position moves.
            adapter.markHeadReached();
            boolean pageMode = CartoonHelper.isPageMode(portraitReadMode, landscapeReadMode, isScreenPortrait());
            int i = 0;
            if (pageMode) {
                // Steps back one position, clamped at 0; for example position 3 becomes 2 and
                // position 0 stays 0.
                int previous = viewPager.getCurrentPosition() - 1;
                int position = previous >= 0 ? previous : i;
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);
            } else {
                int previous = listView.getFirstVisiblePosition() - 1;
                int position = previous >= 0 ? previous : i;
                listView.setSelection(position);
            }
        }
        headReached = true;
    }

    private void onReadOver(boolean showToast) {
        // readOver is set on every call, even when the tail adjustment has already run.
        readOver = true;
        if (showToast) {
            APP.showToast(R.string.cartoon_read_over);
        }
        if (tailReached) {
            return;
        }
        CartoonReadAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.markTailReached();
            if (CartoonHelper.isPageMode(portraitReadMode, landscapeReadMode, isScreenPortrait())) {
                int current = viewPager.getCurrentPosition();
                // Clamps the page to the last valid index; for example with 5 items a current
                // position of 5 becomes 4.
                int position = current >= adapter.getSize() ? adapter.getSize() - 1 : current;
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);
            } else {
                if (listView.getFirstVisiblePosition() >= adapter.getSize()) {
                    adapter.getSize();
                }
                listAdapter.notifyDataSetChanged();
            }
        }
        tailReached = true;
    }

    /**
     * Wraps the click fields in an EventMapData and passes it to Util.clickEvent.
     */
    private void clickEvent(String page_type, String page_name, String page_key, String cli_res_type, Object ext) {
        EventMapData data = new EventMapData();
        data.page_type = page_type;
        data.page_name = page_name;
        data.page_key = page_key;
        data.cli_res_type = cli_res_type;
        data.ext = ext;
        Util.clickEvent(data);
    }

    private void syncAutoOrder() {
        CartoonBook book = bookController;
        if (book != null) {
            BookItem item = book.getBookItem();
            // The book item's auto-order value is only overwritten when the manager holds an entry
            // for this book; otherwise the item keeps its own value.
            if (item != null && AutoOrderManager.getInstance().contains(item.mBookID)) {
                item.mAutoOrder = AutoOrderManager.getInstance().isAutoOrder(item.mBookID) ? 1 : 0;
            }
        }
    }

    private void removeMessageView() {
        // Posted to the application handler, and the message view is read again when the runnable
        // runs, so it removes whatever view is current then.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ActivityCartoon.getMessageView(ActivityCartoon.this) != null
                        && ActivityCartoon.getMessageView(ActivityCartoon.this).getParent() != null) {
                    ActivityCartoon.getMessageView(ActivityCartoon.this).clearAnimation();
                    ((ViewGroup) ActivityCartoon.getMessageView(ActivityCartoon.this).getParent())
                            .removeView(ActivityCartoon.getMessageView(ActivityCartoon.this));
                }
            }
        });
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    private void doFinish() {
        // Downloads, the reading flags and auto-order state are cleared before progress is saved
        // and the book is closed.
        CartoonDownloader.getInstance().cancelAll();
        CartoonHelper.setFromOnline(false);
        CartoonHelper.setReading(false);
        AutoOrderManager.getInstance().clear();
        reading = false;
        if (bookController != null) {
            NoteCloudManager cloudManager = NoteCloudManager.getInstance();
            CartoonBook book = bookController;
            // Read time is reported together with the device brand and model joined into one
            // string.
            cloudManager.reportReadTime(book == null ? -1L : book.getReadTime(), DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            // Shelf progress is only updated for books whose file is already on the shelf.
            if (BookShelfManager.getInstance().contains(bookController.getBookItem().mFile)) {
                BookShelfManager.getInstance().updateProgress(bookController.getBookItem().mFile, bookController.getReadPosition(), bookController.getReadChapterIndex());
            }
            // Progress is saved before close is called on the controller.
            bookController.saveProgress();
            bookController.close();
        }
        CartoonMarker currentMarker = marker;
        if (currentMarker != null) {
            currentMarker.release(true, false);
        }
        Intent intent = new Intent();
        // Extras for the similar-books float are only added when the tail was reached and the book
        // is finished and has a non-empty name.
        if (tailReached) {
            CartoonBook book = bookController;
            if (book != null && book.getBookItem() != null && !TextUtils.isEmpty(bookController.getBookItem().mName)
                    && bookController.isFinished()) {
                intent.putExtra("isShowSimilarityFloat", true);
                intent.putExtra("bookId", bookController.getBookItem().mBookID);
                intent.putExtra("bookName", bookController.getBookItem().mName);
            }
        }
        intent.putExtra("isOverStatus", isOverStatus());
        // Result code 4 is set with the intent before finishing, so the caller receives these
        // extras.
        setResult(4, intent);
        // Observers are removed and the shared page cache is emptied before finishing, so no page
        // notifications or cached pages outlive this screen.
        pageObservable.deleteObservers();
        CartoonPageCache.getInstance().pages.clear();
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    private void scheduleFloatMessage() {
        // The runnable is created once and reused; a repeated call removes the pending post first,
        // so the check runs once, one second after the last call.
        if (floatMessageRunnable == null) {
            floatMessageRunnable = new Runnable() {
                @Override
                public void run() {
                    LOG.E("ActivityCartoon", "checkShowFloatMessage");
                    ActivityCartoon.checkShowFloatMessage(ActivityCartoon.this);
                }
            };
        } else {
            IreaderApplication.getInstance().getHandler().removeCallbacks(floatMessageRunnable);
        }
        IreaderApplication.getInstance().getHandler().postDelayed(floatMessageRunnable, 1000L);
    }

    private Bitmap getCurrentPageBitmap() {
        ViewGroup group = getReadView();
        if (group != null) {
            // Scans children from last to first and returns the bitmap of the page whose tag
            // matches both the current page index and chapter index, or null when none matches.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                // Every child of the read view is cast to CartoonPageView.
                CartoonPageView childAt = (CartoonPageView) group.getChildAt(i);
                CartoonPaintHead.Page tag = (CartoonPaintHead.Page) childAt.getTag(R.id.tag_key);
                if (tag != null && tag.pageIndex == bookController.getReadPageIndex() && tag.head.mChapID == bookController.getReadChapterIndex()) {
                    return childAt.getBitmap();
                }
            }
        }
        return null;
    }

    private ViewGroup getReadView() {
        if (CartoonHelper.isPageMode(portraitReadMode, landscapeReadMode, isScreenPortrait())) {
            return viewPager;
        }
        return listView;
    }

    private int getScreenRotation() {
        // The default display is fetched once and cached; the method returns its rotation
        // constant, 0 to 3, or -1 when there is no display.
        if (this.display == null) {
            this.display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        }
        Display current = this.display;
        return current != null ? current.getRotation() : -1;
    }

    public static CartoonObservable getPageObservable(ActivityCartoon cartoon) {
        return cartoon.pageObservable;
    }

    /**
     * Returns the same pager or list choice as getReadView, so the adapter always matches the
     * visible view.
     */
    private CartoonReadAdapter getCurrentAdapter() {
        if (CartoonHelper.isPageMode(portraitReadMode, landscapeReadMode, isScreenPortrait())) {
            return pagerAdapter;
        }
        return listAdapter;
    }

    private void onDanmuPublished() {
        APP.hideProgressDialog();
        APP.showToast(R.string.publish_danmu_success);
        ZyEditorView view = editorView;
        if (view != null) {
            view.disapear();
        }
    }

    private void hideSoftInput() {
        try {
            InputMethodManager systemService = (InputMethodManager) getSystemService("input_method");
            // Flag 2 is HIDE_NOT_ALWAYS; any exception during lookup or hiding is logged instead
            // of thrown.
            if (systemService.isActive()) {
                systemService.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 2);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static WindowControl getWindowControl(ActivityCartoon cartoon) {
        return cartoon.mControl;
    }

    private void updateSystemBar() {
        // Leaves the window flags alone while the menu is shown.
        if (mControl.hasShowMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // 2048 is FLAG_FORCE_NOT_FULLSCREEN and 1024 is FLAG_FULLSCREEN; each branch clears
            // one before setting the other so only one is active.
            getWindow().clearFlags(2048);
            getWindow().setFlags(1024, 1024);
            systemBarTintManager = SystemBarUtil.getSystemBar(this, false);
        } else {
            getWindow().clearFlags(1024);
            getWindow().setFlags(2048, 2048);
            SystemBarUtil.setSystemBarNoFull(this);
        }
    }

    private void updateAutoOrder() {
        CartoonBook book = bookController;
        if (book != null && book.getBookItem() != null) {
            int mBookID = bookController.getBookItem().mBookID;
            // Follows the same rule as syncAutoOrder but applies the state through setAutoOrder,
            // and only when the manager has an entry for this book.
            if (AutoOrderManager.getInstance().contains(mBookID)) {
                if (AutoOrderManager.getInstance().isAutoOrder(mBookID)) {
                    setAutoOrder(1);
                } else {
                    setAutoOrder(0);
                }
            }
        }
    }

    private void startRestReminder() {
        // Any pending reminder message is removed first, so repeated calls never stack reminders.
        getHandler().removeMessages(451);
        // Rest reminder interval is configured in minutes
        long minutes = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // A zero or negative interval turns the reminder off; for example 30 minutes posts the
        // message after 1,800,000 ms.
        if (minutes > 0L) {
            getHandler().sendEmptyMessageDelayed(451, minutes * 60000L);
        }
        try {
            // The system screen-off timeout is stored before restScreenOn runs; if the setting is
            // missing, restScreenOn is skipped and the error is logged.
            screenOffTimeout = Settings.System.getInt(getContentResolver(), "screen_off_timeout");
            restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            LOG.e(e);
        }
    }

    private void clearDanmuListener() {
        if (danmuListener != null) {
            danmuListener = null;
        }
    }
}
