/*
 * Runs a comic reading screen on top of a download-aware base activity. It receives purchase and
 * download callbacks, and routes handler messages to chapter loading, paging, barrage and payment
 * flows. handleMessage is the hub: it updates shared fields such as chapterInfo, isLoading,
 * isFullscreen and flagLoaded, then hands work to the chapter controller bookController or the
 * toolbar helper animHelper. Purchase entry points check for a network first, then for login, then
 * act on the first link of the chapter's fee page. Leaving the reader always goes through finish,
 * which may ask about the bookshelf before exiting.
 */
package com.torbedor.iReader.cartoon.ui;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.List;

import cartoon.CartoonChapterInfo;
import cartoon.CartoonLayoutResult;
import cartoon.CartoonBook;
import cartoon.CartoonUtil;
import cartoon.CartoonLayoutManager;

import danmu.CartoonAnimHelper;
import cartoondownload.CartoonDownloadManager;
import cartoondownload.CartoonActionCallback;

import app.order.CartoonDownloader;

import bookshelf.CartoonBookshelfManager;

import ui.relatedbook.CartoonEventListener;

import barrage.CartoonDanmuManager;

import toast.CartoonToastHelper;

public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback, CartoonSaleView.SaleListener {
    public static boolean sEnabled = true;
    public static long sLastChapterId = -1;
    /**
     * Time in milliseconds that finish compares against a 90000 ms window to decide which
     * back-confirmation to show.
     */
    public Runnable autoRefreshTask;
    public CartoonBook bookController;
    public CartoonChapterInfo chapterInfo;
    public long lastRefreshTime;
    public String bookId;
    public RelativeLayout bottomContainer;
    public boolean canShowLoadError = true;
    public CartoonPageView pageView;
    public Display display;
    /**
     * Starts at -1 and is overwritten by applyPageTurnMode, toggleOrientation and setScreenState.
     */
    public int cartoonType = -1;
    public int displayMode;
    /**
     * Offset copied from the saved layout for the current orientation; toggleOrientation also uses
     * it as the type when no layout is saved, and the pageTurn_mode event reports tg=2 when it is
     * zero.
     */
    public int lastOffset;
    public CartoonPaintHead.CartoonPaintPage currentPage;
    public boolean feePageEnabled = true;
    public boolean isAutoBuyPending;
    public CartoonEventListener actionListener;
    public WindowCartoonRead cartoonReadWindow;
    public CartoonDanmuManager.CartoonChapterItem chapterItem;
    public CartoonInfoView infoView;
    /**
     * While true, message 600 opens the fee activity instead of showing the chapter, and messages
     * 910017 or 910018 clear it and reload the current page image.
     */
    public boolean isFullscreen = false;
    public boolean isLoading = false;
    /**
     * Guards message 910008 so that onChapterListUpdated runs only once; nothing in this class
     * clears it.
     */
    public boolean isLoadingNext;
    /**
     * One-shot flag: message 600 opens the fee activity once, then clears it.
     */
    public boolean flagLoaded;
    public boolean isLoaded;
    public DanmuInfoView danmuInfoView;
    public GuideUI guideUi;
    public NightShadowFrameLayout nightShadowLayout;
    public WindowBase currentWindow;
    public OrientationEventListener orientationListener;
    public CartoonAnimHelper animHelper;

    /**
     * Returns the value it was given, so a caller can set and test the flag in one expression.
     */
    public static boolean setAutoBuyPending(ActivityCartoon cartoon, boolean pending) {
        cartoon.isAutoBuyPending = pending;
        return pending;
    }

    public static CartoonAnimHelper getToolbarController(ActivityCartoon cartoon) {
        return cartoon.animHelper;
    }

    /**
     * Writes cartoonType directly and returns the same value, which lets it be used inside an
     * expression.
     */
    public static int setScreenState(ActivityCartoon cartoon, int state) {
        cartoon.cartoonType = state;
        return state;
    }

    public static void refreshScreenRotation(ActivityCartoon cartoon) {
        cartoon.reportScreenRotation();
    }

    /**
     * Enabling picks mode 1 in portrait or 4 in landscape, and disabling picks 2 or 8. The view
     * changes only when the current state differs from the request and CartoonHelper reports that
     * the mode is supported.
     */
    private void applyPageTurnMode(boolean enabled) {
        boolean portrait = this.isScreenPortrait();
        if(enabled) {
            if(!CartoonHelper.isModeOn(this.cartoonType, this.displayMode, this.isScreenPortrait())) {
                int mode = portrait ? 1 : 4;
                if(CartoonHelper.isModeSupported(this.displayMode, mode)) {
                    this.cartoonType = 1;
                    this.updateContentView(mode);
                    CartoonHelper.saveMode(portrait, this.displayMode, mode);
                }
            }
        }
        else if(CartoonHelper.isModeOn(this.cartoonType, this.displayMode, this.isScreenPortrait())) {
            int mode = portrait ? 2 : 8;
            if(CartoonHelper.isModeSupported(this.displayMode, mode)) {
                this.cartoonType = 1;
                this.updateContentView(mode);
                CartoonHelper.saveMode(portrait, this.cartoonType, mode);
            }
        }

        // The feature task and the analytics event are recorded even when no mode changed.
        // Example: enabling with lastOffset 0 and displayMode 0 sends set=2, tg=2, type=1.
        TaskMgr.getInstance().addFeatureTask(12);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("set", String.valueOf(enabled ? 2 : 1));
        params.put("tg", String.valueOf(this.lastOffset == 0 ? 2 : 1));
        params.put("type", String.valueOf(this.displayMode == 0 ? 1 : 2));
        BEvent.event("pageTurn_mode", params);
    }

    public static NightShadowFrameLayout getShadowLayout(ActivityCartoon cartoon) {
        return cartoon.nightShadowLayout;
    }

    public static void refreshPageState(ActivityCartoon cartoon) {
        cartoon.openReaderSettings();
    }

    /**
     * Sets the barrage info view to GONE (8) whenever it exists.
     */
    private void hideDanmuView(int visibility) {
        if(this.danmuInfoView != null) {
            this.danmuInfoView.setVisibility(8);
        }
    }

    /**
     * Keeps currentPage and the toolbar helper in step with the displayed page. The title falls
     * back to the chapter name, and then to an empty string, when the page has no chapter.
     */
    private void showPageInfo(CartoonPaintHead.CartoonPaintPage page) {
        this.currentPage = page;
        this.animHelper.setPage(page);
        this.updateDanmuPosition(page);
        if(page == null || page.chapter == null) {
            if(this.chapterInfo == null || TextUtils.isEmpty(this.chapterInfo.name)) {
                this.infoView.setTitle("");
                return;
            }

            String title = this.chapterInfo.name;
            this.infoView.setTitle(title);
            return;
        }

        // Example: chapter "Ep" on page index 2 of a 10-page chapter gives "Ep (2/10)".
        String title = page.chapter.mChapName + " (" + page.index + "/" + page.chapter.getPageSize() + ")";
        this.infoView.setTitle(title);
    }

    public static WindowControl windowControlOf(ActivityCartoon cartoon) {
        return cartoon.mControl;
    }

    /**
     * Blocked in multi-window mode. Otherwise it flips the orientation, restores the layout saved
     * for the new orientation and rebuilds the content view before reporting the rotation.
     */
    private void toggleOrientation() {
        if(APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }

        boolean portrait = !this.isScreenPortrait();
        this.applyOrientation(portrait);
        CartoonLayoutResult layout = CartoonLayoutManager.getInstance().getLayout(this.bookController.getBookId(), portrait);
        if(layout == null) {
            // With no saved layout, the previous offset stands in as the type and lastOffset stays
            // unchanged.
            this.cartoonType = this.lastOffset;
        }
        else {
            this.lastOffset = layout.offset;
            this.cartoonType = layout.type;
        }

        this.updateContentView(CartoonHelper.getContentMode(this.displayMode, this.cartoonType, portrait));
        this.reportScreenRotation();
    }

    /**
     * Flow: no network shows a toast; if neither isCommentEnabled nor login succeeds, the login
     * screen opens; otherwise the purchase is dispatched by the fee page's first link.
     */
    @Override
    public void buyChapter() {
        if(Device.getNetType() == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }

        if(this.isCommentEnabled() || PluginRely.isLoginSuccess()) {
            if(this.chapterInfo != null) {
                // Fee type 10 is reported as "buy_all" with an empty parameter; any other type is
                // reported as "buy" with payParam.
                boolean buyAll = this.chapterInfo.feeType == 10;
                this.reportPayPage(buyAll ? "buy_all" : "buy", (!buyAll) ? this.chapterInfo.payParam + "" : "");
            }

            if(this.chapterInfo != null && this.chapterInfo.chapterPage != null) {
                List<CartoonChapterInfo.CartoonChapterPage.CartoonPageLink> links = this.chapterInfo.chapterPage.links;
                if(links != null) {
                    // Only the first link is used. A type other than api_command or half_h5 does
                    // nothing.
                    CartoonChapterInfo.CartoonChapterPage.CartoonPageLink link = links.get(0);
                    if("api_command".equals(link.type)) {
                        if(this.bookController != null) {
                            // The order is placed in place. On success the book is marked
                            // purchased, book detail is flagged for refresh and the page view is
                            // redrawn.
                            this.bookController.requestOrder(link.url, new CartoonBook.CartoonOrderCallback() {
                                @Override
                                public void onSuccess() {
                                    CartoonBookshelfManager.INSTANCE.onBookPurchased(ActivityCartoon.getShareHelper(ActivityCartoon.this).bookId);
                                    PluginRely.mRefreshBookDetail = true;
                                    if(ActivityCartoon.getCurrentPageView(ActivityCartoon.this) != null) {
                                        ActivityCartoon.getCurrentPageView(ActivityCartoon.this).refresh();
                                    }
                                }

                                @Override
                                public void onInsufficientFunds() {
                                    // Insufficient funds leads to login only when the user is not
                                    // already logged in.
                                    if(!PluginRely.isLoginSuccess()) {
                                        PluginRely.login(ActivityCartoon.this);
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    // The redraw is delayed 200 ms, while both flags are cleared
                                    // at once, so they are already false when the Runnable runs.
                                    if(ActivityCartoon.isDataReady(ActivityCartoon.this) && ActivityCartoon.this.getHandler() != null) {
                                        ActivityCartoon.this.getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(ActivityCartoon.getPageView(ActivityCartoon.this) != null) {
                                                    ActivityCartoon.getPageView(ActivityCartoon.this).refresh();
                                                }
                                            }
                                        }, 200);
                                    }

                                    ActivityCartoon.setInitialized(ActivityCartoon.this, false);
                                    ActivityCartoon.setPageLoaded(ActivityCartoon.this, false);
                                }
                            });
                        }

                        return;
                    }

                    // half_h5 opens the fee activity with the link URL under request code 4096 and
                    // a slide-in-from-bottom animation.
                    if("half_h5".equals(link.type)) {
                        Intent intent = new Intent(this, ActivityFee.class);
                        intent.putExtra("feeUrl", link.url);
                        this.startActivityForResult(intent, 4096);
                        Util.overridePendingTransition(this, R.anim.slide_in_bottom_500, 0);
                    }
                }
            }
            else {
                // With no chapter info or fee page, the fee activity opens with no URL.
                this.startActivityForResult(new Intent(this, ActivityFee.class), 4096);
            }

            return;
        }

        PluginRely.login(this);
    }

    @Override
    public void buyBatch() {
        if(Device.getNetType() == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }

        if(this.isCommentEnabled() || PluginRely.isLoginSuccess()) {
            this.reportPayPage("buy_batch", "");
            // The batch-order URL carries the book id as bid and the controller's chapterId as
            // cid, and is then passed through URL.appendURLParam.
            CartoonUtil.openUrl(this, URL.appendURLParam(URL.URL_CARTOON_ORDER_CREATEBATCH + "&bid=" + this.bookController.getBookId() + "&cid=" + this.bookController.chapterId));
            return;
        }

        PluginRely.login(this);
    }

    @Override
    public void refreshChapters() {
        this.hideNavigationBar();
    }

    @Override
    public void onDownloadResult(CartoonDownloadResult result) {
        // The download count is refreshed only while window 900000000 is showing and both the read
        // window and controller exist.
        if(this.mControl.isShowing(900000000) && this.cartoonReadWindow != null && this.bookController != null) {
            this.cartoonReadWindow.changeDownloadNum(CartoonDownloadManager.getInstance().getDownloadCount(this.bookController.getBookId()));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press (ACTION_DOWN) calls restScreenOn before the key is handled.
        if(event.getAction() == 0) {
            this.restScreenOn();
        }

        // Back (key code 4) with window 900000000 open in immersive mode closes it without
        // animation and finishes 100 ms later, consuming the key.
        if(this.mControl.isShowing(900000000) && this.isEnableImmersive() && event.getKeyCode() == 4) {
            this.mControl.dismissWithoutAnimation(900000000);
            this.getHandler().postDelayed(new Runnable() {
                public void run() {
                    ActivityCartoon.this.finish();
                }
            }, 100);
            return true;
        }

        // The window control gets the key first; the activity's default handling runs only if it
        // declines.
        boolean handled = this.mControl.dispathKey(event) || super.dispatchKeyEvent(event);
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == 0) {
            this.restScreenOn();
        }

        // The masked action covers pointer events too: down starts toolbar touch tracking, while
        // up, cancel and outside end it. Moves are ignored, and every event still reaches super.
        switch(event.getAction() & 0xFF) {
            case 0: {
                CartoonAnimHelper.onTouchStart();
                break;
            }
            case 1: 
            case 3: 
            case 4: {
                CartoonAnimHelper.onTouchEnd();
                break;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        // When the add-to-bookshelf prompt applies, an active trial within 90 seconds of
        // lastRefreshTime gets the back-confirmation instead of the dialog.
        if(this.shouldShowAddBook()) {
            if(this.isTrialActive() && System.currentTimeMillis() - this.lastRefreshTime < 90000) {
                this.showBackConfirm(true);
            }
            else {
                APP.showDialog(APP.getString(R.string.add_to_bookshelf), APP.getString(R.string.wether_add_shelf), new IDefaultFooterListener() {
                    @Override  // com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener
                    public void onEvent(int event, Object data) {
                        // Event 1 leaves the reader open. Events 12 and 13 add the book before
                        // exiting, and any other event exits without adding.
                        if(event != 1) {
                            if((event == 12 || event == 13) && ActivityCartoon.getBookController(ActivityCartoon.this) != null) {
                                ActivityCartoon.getBookController(ActivityCartoon.this).addToBookshelf();
                            }

                            ActivityCartoon.exitReader(ActivityCartoon.this);
                        }
                    }
                }, null);
            }

            return;
        }

        // A trial with no bookshelf prompt still needs confirmation. Only when neither applies
        // does reading finish directly.
        if(this.isTrialActive()) {
            this.showBackConfirm(false);
            return;
        }

        this.finishReading();
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Collects up to three views despite the initial capacity of 2. It returns null rather
        // than an empty list, so callers must handle null.
        ArrayList<View> views = new ArrayList<>(2);
        if(this.cartoonReadWindow != null && this.cartoonReadWindow.getBottomView() != null) {
            views.add(this.cartoonReadWindow.getBottomView());
        }

        if(this.currentWindow != null && this.currentWindow.getBottomView() != null) {
            views.add(this.currentWindow.getBottomView());
        }

        if(this.bottomContainer != null) {
            views.add(this.bottomContainer);
        }

        return views.size() == 0 ? null : views;
    }

    @Override
    public boolean handleMessage(Message message) {
        LOG.E("ActivityCartoon", "handleMessage " + message.what);
        boolean handled = true;
        // Codes not listed here go to the base class's handleMessage.
        switch(message.what) {
            case 412: {
                this.handleDrmMessage(message);
                break;
            }
            case 451: {
                Intent intent = new Intent();
                intent.setClass(this, Activity_RestMinder.class);
                this.startActivity(intent);
                // Removing pending 451 messages keeps only one reminder queued. The delay is
                // minutes times 60000, for example 30 minutes gives 1800000 ms; a value of zero or
                // less stops rescheduling.
                this.getHandler().removeMessages(451);
                long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if(restMindTime > 0) {
                    this.getHandler().sendEmptyMessageDelayed(451, restMindTime * 60000);
                }

                break;
            }
            case 600: {
                // Any of these three conditions sends the user to the fee activity instead of
                // showing the chapter.
                if(this.isFullscreen || this.flagLoaded || !this.feePageEnabled) {
                    this.startActivityForResult(new Intent(this, ActivityFee.class), 4096);
                    if(this.flagLoaded) {
                        this.flagLoaded = false;
                    }

                    break;
                }

                APP.hideProgressDialog();
                // Chapter info is pulled from the downloader singleton rather than the message. A
                // null result shows the empty page and hides the barrage view.
                this.chapterInfo = CartoonDownloader.getInstance().getChapterInfo();
                if(this.chapterInfo == null) {
                    if(this.pageView != null) {
                        this.pageView.showEmpty();
                        this.hideDanmuView(0);
                    }
                }
                else {
                    this.locateCurrentPage(this.isLoading);
                    this.showVipRenewPrompt();
                }

                // isLoading is passed to locateCurrentPage first and only then cleared, so one
                // load request affects one positioning.
                if(this.isLoading) {
                    this.isLoading = false;
                }

                break;
            }
            case 90061: {
                APP.showToast(R.string.book_parse_error);
                this.hideProgressDialog();
                this.finish();
                break;
            }
            case 910008: 
            case 910011: {
                // Both codes are consumed, but only 910008 with a controller present updates the
                // chapter list.
                if(this.bookController != null && 910008 == message.what && !this.isLoadingNext) {
                    this.isLoadingNext = true;
                    this.onChapterListUpdated();
                }

                break;
            }
            case 910009: {
                CartoonToastHelper.show(R.string.chapterlist_update_fail);
                break;
            }
            case 910012: 
            case 910017: 
            case 910018: {
                // Rotation is re-enabled and the progress dialog hidden before the head result is
                // applied, whichever of the three codes arrived.
                setAutoRotateEnabled(true);
                this.hideProgressDialog();
                CartoonHeadResult headResult = (CartoonHeadResult)message.obj;
                this.onChapterResult(headResult);
                // For 910017 or 910018 in fullscreen, both flags reset and the page at pageIndex
                // is reloaded. pageIndex is 1-based: pageIndex 3 needs at least 3 pages and loads
                // list index 2.
                if(910012 != message.what && this.isFullscreen) {
                    this.isFullscreen = false;
                    this.isLoading = false;
                    if(headResult != null && headResult.mHead != null && headResult.mHead.mPages != null
                            && headResult.mHead.mPages.size() >= this.bookController.pageIndex) {
                        this.bookController.paintLoader.reset();
                        CartoonBook book = this.bookController;
                        book.loadPaint(headResult.mHead.mPages.get(book.pageIndex - 1), 11);
                    }
                }

                break;
            }
            case 910015: {
                this.applyDownloadResult((CartoonDownloadResult)message.obj);
                this.scheduleFloatMessage();
                break;
            }
            case 910016: {
                // The load-error toast appears at most once while canShowLoadError stays false,
                // and never in fullscreen; the download result is applied either way.
                if(this.canShowLoadError && !this.isFullscreen) {
                    APP.showToast(R.string.chapter_page_load_error);
                    this.canShowLoadError = false;
                }

                this.applyDownloadResult((CartoonDownloadResult)message.obj);
                break;
            }
            case 910019: {
                // Expects a non-null Boolean in obj, since unboxing a null would throw.
                this.onReadOver(((Boolean)message.obj).booleanValue());
                break;
            }
            case 910020: {
                this.gotoPreviousChapter();
                break;
            }
            case 910021: {
                Object event = message.obj;
                // A missing event object is treated as event 0.
                int eventValue = event == null ? 0 : ((Integer)event).intValue();
                this.handleWindowEvent(eventValue);
                break;
            }
            case 910025: {
                this.showNetAlertDialog();
                break;
            }
            case 910026: {
                this.refreshNetworkPages();
                break;
            }
            case 920008: {
                this.hideNavigationBar();
                break;
            }
            case 920014: {
                // Falls through on purpose, so a successful publish also repositions the barrage
                // and shows the toolbar helper.
                this.showPublishSuccess();
                // falls through
            }
            case 920015: {
                this.updateDanmuPosition(this.animHelper.getPage());
                this.animHelper.show(this, this.nightShadowLayout, 1);
                break;
            }
            case 920027: {
                // Hides and dismisses the barrage helper, then logs a click event with the book
                // name and id as page name and key. Both are empty strings when there is no book
                // item.
                this.animHelper.setVisibility(8);
                this.animHelper.dismiss();
                EventMapData eventData = new EventMapData();
                BookItem bookItem = this.bookController.getBookItem();
                String pageName = "";
                String pageKey;
                if(bookItem != null && this.bookController != null) {
                    pageName = this.bookController.getBookItem().mName;
                    pageKey = this.bookController.getBookId();
                }
                else {
                    pageKey = "";
                }

                eventData.page_type = "reading";
                eventData.page_name = pageName;
                eventData.page_key = pageKey;
                eventData.cli_res_type = "close_barrage";
                eventData.cli_res_name = "\u957f\u6309\u5173\u95ed\u5f39\u5e55";
                Util.clickEvent(eventData);
                break;
            }
            case 920028: {
                this.animHelper.setVisibility(0);
                break;
            }
            case 920029: {
                this.animHelper.setPlaying(false);
                break;
            }
            case 920030: {
                this.animHelper.restart(0, true);
                break;
            }
            case 920031: {
                // The barrage helper is dismissed only when no dialog is showing.
                if(!this.isShowDialog()) {
                    this.animHelper.dismiss();
                }

                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if(!handled) {
            return super.handleMessage(message);
        }

        return handled;
    }

    public void fixSystemStatusBar() {
        // Acts only on API level 18 (Android 4.3), and only when the read config turns off the
        // system bar.
        if(Build.VERSION.SDK_INT == 18 && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            this.showSystemStatusBar();
        }
    }

    public int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name and returns its pixel size,
        // or 0 when the resource is not found.
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(identifier > 0) {
            return context.getResources().getDimensionPixelSize(identifier);
        }

        return 0;
    }
}
