/*
 * Builds and drives the cartoon reader's pop-up reading menu, and routes each of its buttons to
 * downloads, shelf, notification, navigation, web and analytics actions. A single toggleReadMenu
 * call either dismisses the open menu or builds a fresh WindowCartoonRead, wires its listeners and
 * posts the actual show. The listeners reach back into the activity through static accessors such
 * as getBookController, so each click reads current book state rather than state captured at build
 * time. The close listener clears the stored window reference, so the next toggle always builds a
 * new window.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import java.util.Map;
import cartoonaction.CartoonActionCallback;
import cartoonaction.CartoonActionHandler;
import cartoonbook.CartoonBookController;
import cartoonbook.CartoonHelper;
import cartoon.CartoonUtil;
import cartoonextra.CartoonExtension;
import cartoonfeature.CartoonFeature;
import cartoonread.CartoonReadHelper;
import moremenu.MoreMenuHelper;
import navigation.ActivityNavigator;
import permission.PushPermission;
import tracking.BlockEventTracker;
import web.WebLauncher;

/**
 * The reader activity reuses the download behavior of its base class and receives cartoon action
 * and sale callbacks; most state lives in public fields that the static accessors used by the menu
 * listeners read and write.
 */
public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback, CartoonSaleView.CartoonSaleListener {
    public View mContentView;
    public CartoonPageView mCartoonPageView;
    public CartoonPagerAdaper mPagerAdapter;
    public RelativeLayout mContainer;
    public CartoonActionHandler mActionHandler;
    public boolean mIsLocked;
    public NightShadowFrameLayout mCartoonRootLayout;
    public boolean mNightMode;
    public int mCurrentPosition;
    public boolean mIsHorizontalScrolling;
    /**
     * Replaced with a new window on every menu open in toggleReadMenu, so listeners set on an
     * earlier instance never outlive its close.
     */
    public WindowCartoonRead mReadWindow;
    public CartoonBookController mBookController;
    public ConfigChanger mConfigChanger;
    public CartoonPaintHead.Listener mPaintHeadListener;
    public SparseArray<CartoonPaintHead> mPaintHeads;
    public BroadcastReceiver mReceiver;
    public String mCartoonId;
    public boolean mAddedToShelf;
    public boolean mIsFirstLoad;
    public boolean mIsResumed;
    /**
     * The menu's close listener nulls the current window through setCartoonWindow, and the
     * gift-guide check treats null as no open window.
     */
    public WindowBase mCurrentWindow;
    public ZyEditorView mEditorView;
    public CartoonReadHelper mReadHelper;
    public CartoonHelper mCartoonHelper;
    public SystemBarTintManager mTintManager;
    public ReadDuration mReadDuration;
    public boolean mPlayExposed;
    public CartoonFeature.Listener mFeatureListener;
    public CartoonFeature.Callback mFeatureCallback;
    public OrientationEventListener mOrientationListener;
    public CartoonExtension mExtension;
    public Display mDisplay;
    /**
     * Starts true, so bullet comments are shown until something turns them off.
     */
    public boolean mShowDanmu = true;
    public boolean mIsLoaded = false;
    public boolean mIsDestroyed = false;
    /**
     * Holds -1 until a layout mode is assigned; toggleReadMenu asks the window to adjust padding
     * only when it equals 2.
     */
    public int layoutMode = -1;
    public boolean mIsFirstShow = true;

    /**
     * Works as a toggle with two early exits: an open menu that can close is dismissed by the id
     * 900000000, and if the control refuses to open nothing is built; only after both checks does
     * a new window get set up.
     */
    private void toggleReadMenu() {
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }

        // The navigation bar is opened before the window exists; onClosed closes it again unless
        // the window with id 900000001 is still showing.
        SystemBarUtil.openNavigationBar(this);

        // With no book controller the window gets an empty book id and a closed gift box, so it
        // can be built before a book is loaded.
        mReadWindow = new WindowCartoonRead(this, mBookController == null ? "" : mBookController.getBookId(), mBookController != null && mBookController.isGiftBoxOpen());
        mReadWindow.setNeedAdjustPadding(layoutMode == 2);
        mReadWindow.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
            @Override
            public void onViewShow(int id, View view) {
                // Only the bar item with id 36 has a red point; it shows while MoreMenuHelper
                // reports unread items for this book, and Integer.parseInt throws
                // NumberFormatException if the book id is not numeric.
                if (id == 36) {
                    if (MoreMenuHelper.getUnreadCount(Integer.parseInt(ActivityCartoon.getBookController(ActivityCartoon.this).getBookId())) > 0) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });
        // When the config hides the system bar while reading, the bar is enabled and shown only
        // for the time the menu is open; onClosed hides it again under the same condition.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(mTintManager, true);
            showSystemStatusBar();
            // Outside multi-window mode the bar is padded by the fixed menu head height; in
            // multi-window mode setReadBarPadding works out the padding instead.
            if (!APP.isInMultiWindowMode) {
                mReadWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            } else {
                setReadBarPadding(mReadWindow);
            }
        }
        // The night state is read fresh from the config on every open, so the night check in the
        // menu matches the current setting even if it changed since the last open.
        mNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        // Registers feature task 9 each time the menu is actually built, not when the toggle only
        // closes it.
        TaskMgr.getInstance().addFeatureTask(9);
        mReadWindow.isImmersive = isEnableImmersive();
        mReadWindow.setCol(4);
        mReadWindow.setMenus(IMenu.initCartoonReadMenu());
        mReadWindow.setNightCheck(mNightMode);
        mReadWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int menuState) {
            }

            @Override
            public void onClosed(int menuState) {
                // Undoes the temporary system bar enabling done when the menu opened, keeping the
                // bar hidden while reading.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(ActivityCartoon.getTintManager(ActivityCartoon.this), false);
                    ActivityCartoon.this.hideSystemStatusBar();
                }
                if (!ActivityCartoon.getControlOne(ActivityCartoon.this).isShowing(900000001)) {
                    SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
                }
                // Clearing the loaded flag and the window reference makes the next toggleReadMenu
                // build a new window instead of reusing this closed one.
                ActivityCartoon.setFlagLoaded(ActivityCartoon.this, false);
                ActivityCartoon.setCartoonWindow(ActivityCartoon.this, null);
            }

        });
        mReadWindow.setListenerMenuBar(new ListenerMenuBar() {

            @Override
            public void onMenuBar(int windowsID, final int iconi, final int type, int pos) {
                // Every bar click goes through dealWithWindowBarEvent; the clicked item's position
                // is passed on so the more menu can place itself under it.
                dealWithWindowBarEvent(windowsID, iconi, pos);
            }

            // iconi is the id of the clicked bar item
            private void dealWithWindowBarEvent(int windowsID, final int iconi, int pos) {
                switch (iconi) {
                    // Closes the menu before starting the download of the whole book from its
                    // start, then reports the click.
                    case 34: {
                        ActivityCartoon.getControl(ActivityCartoon.this).dissmiss(windowsID);
                        CartoonUtil.startDownload(ActivityCartoon.getBookController(ActivityCartoon.this).getBookId(), "", 0);
                        BEvent.event("dwnBar_click");
                    }
                    break;
                    // Sets the locked flag, shows the add-to-shelf toast and reports the click
                    // with reading page type, book id as page key and fn_join_bookshelf as result
                    // type.
                    case 18:
                        ActivityCartoon.setLocked(ActivityCartoon.this, true);
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("page_type", "reading");
                        params.put("page_key", ActivityCartoon.getBookController(ActivityCartoon.this).getBookId());
                        params.put("cli_res_type", "fn_join_bookshelf");
                        PluginRely.clickEvent(params, true, null);
                        break;
                    case 38:
                        ActivityCartoon.getControlThree(ActivityCartoon.this).dissmiss(windowsID);
                        ActivityCartoon.getView(ActivityCartoon.this);
                        break;
                    // The menu is dismissed first and the activity finishes 200 ms later, so the
                    // dismissal runs before the activity goes away.
                    case 33:
                        ActivityCartoon.getControlTwo(ActivityCartoon.this).dissmiss(windowsID);
                        ActivityCartoon.this.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActivityCartoon.this.finish();
                            }
                        }, 200);
                        break;
                    // A logged-out user is sent to login and the toggle is skipped, so the user
                    // taps again after signing in.
                    case 21: {
                        if (!PluginRely.isLoginSuccess()) {
                            PluginRely.login(ActivityCartoon.this);
                            return;
                        }
                        // Turning notification off is always allowed; turning it on needs push
                        // permission, otherwise the permission dialog is shown and the setting
                        // stays unchanged.
                        if (PushPermission.isEnabled() || ActivityCartoon.getBookController(ActivityCartoon.this).isUpdateNotify()) {
                            ActivityCartoon.getBookController(ActivityCartoon.this).toggleUpdateNotify();
                        } else {
                            ActivityCartoon.this.showPushPermissionDialog();
                        }
                    }
                    break;
                    // Same action as the menu item with id 14: clears the placeholder and reloads
                    // it.
                    case 19: {
                        ActivityCartoon.callClearAndReloadPlaceholder(ActivityCartoon.this);
                    }
                    break;
                    case 22: {
                        ActivityCartoon.callRefreshLock(ActivityCartoon.this);
                    }
                    break;
                    // The more menu width starts at 150 dp and is raised to 170 dp when density is
                    // 1.5 or lower, then converted to pixels; on a density 3.0 screen 150 dp is
                    // used, on density 1.5 it is 170 dp.
                    case 36:
                        BEvent.event("func_more");
                        int moreWidth = 150;
                        float scale = ActivityCartoon.this.getResources().getDisplayMetrics().density;
                        if (scale <= 1.5) {
                            moreWidth = 170;
                        }
                        moreWidth = Util.dipToPixel(APP.getAppContext(), moreWidth);
                        // The old screenshot for the current read position is deleted before a new
                        // bitmap is captured, so the more menu gets an image of the page as shown
                        // now.
                        FILE.delete(CartoonUtil.getScreenshotPath(ActivityCartoon.getBookController(ActivityCartoon.this).getReadPosition()));
                        final Bitmap bitmap = ActivityCartoon.captureBitmap(ActivityCartoon.this);
                        MoreMenuHelper moreShowHelper = new MoreMenuHelper(Integer.parseInt(ActivityCartoon.getBookController(ActivityCartoon.this).getBookId()));
                        ActivityCartoon cartoon = ActivityCartoon.this;
                        // The more menu gets the inverse of isAddedToShelf (whether adding is
                        // still possible), the notification and bookmark states, the clicked item
                        // position and the computed width, with this bar listener passed back in
                        // for its own clicks.
                        moreShowHelper.show(cartoon, ActivityCartoon.getControlFour(cartoon), this,
                                !ActivityCartoon.getBookController(ActivityCartoon.this).isAddedToShelf(),
                                ActivityCartoon.getBookController(ActivityCartoon.this).isUpdateNotify(), false, false, pos,
                                moreWidth, bitmap, ActivityCartoon.getBookController(ActivityCartoon.this).isBookmarked(), false, true);
                        break;
                    // Returns without navigating when there is no controller or the book id is
                    // empty, since the detail page needs the id in its bundle.
                    case 43: {
                        if (ActivityCartoon.getBookController(ActivityCartoon.this) == null || TextUtils.isEmpty(ActivityCartoon.getBookController(ActivityCartoon.this).getBookId())) {
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putString("bookid", String.valueOf(ActivityCartoon.getBookController(ActivityCartoon.this).getBookId()));
                        ActivityNavigator.openPage(ActivityCartoon.this, "plugin://pluginwebdiff_bookdetail/BookDetailFragment", args, -1, true);
                    }
                    break;
                    // Opening the page is handed to Util.checkLoginOrExecute as a Runnable instead
                    // of being run directly.
                    case 44:
                        Util.checkLoginOrExecute(ActivityCartoon.this, new Runnable() {
                            @Override
                            public void run() {
                                ActivityNavigator.openPage(ActivityCartoon.this, "plugin://pluginwebdiff_social/DriftBottleListFragment", null, -1, true);
                            }
                        });
                        break;
                    // Reports the close event only when the controller reports the mark as opened
                    // and a book item is loaded.
                    case 16: {
                        if (ActivityCartoon.getBookController(ActivityCartoon.this).isMarkOpened() && ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem() != null) {
                            SimpleArrayMap params2 = new ArrayMap<>();
                            params2.put("type", "close");
                            BlockEventTracker.trackWithExtras("reading", ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID + "", "mark", "\u4e66\u7b7e", "window", "\u67e5\u770b\u66f4\u591a\u5f39\u7a97", null, params2);
                        }
                    }
                    break;
                    // Initializes the bullet comments first, then reports an open event if both
                    // the controller and the book item exist.
                    case 3: {
                        ActivityCartoon.callInitDanmu(ActivityCartoon.this);
                        if (!(ActivityCartoon.getBookController(ActivityCartoon.this) == null || ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem() == null)) {
                            SimpleArrayMap params2 = new ArrayMap<>();
                            params2.put("type", "open");
                            BlockEventTracker.trackWithExtras("reading", ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID + "", "mark", "\u4e66\u7b7e", "window", "\u67e5\u770b\u66f4\u591a\u5f39\u7a97", null, params2);
                        }
                    }
                    break;
                    // Resets this book's recent count to 0 under the key circle_recent_count
                    // followed by the book id, before the page opens.
                    case 8: {
                        if (ActivityCartoon.getBookController(ActivityCartoon.this) != null) {
                            SPHelper.getInstance().setInt("circle_recent_count" + ActivityCartoon.getBookController(ActivityCartoon.this).getBookId(), 0);
                            if (ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem() != null) {
                                BlockEventTracker.track("reading", ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID + "", "circle", "\u4e66\u5708", "window", "\u67e5\u770b\u66f4\u591a\u5f39\u7a97", null);
                            }
                        }
                        // The URL adds the book id, the read chapter index as cid and a fixed pk
                        // value to the base book BBS address, for example book 123 at chapter 5
                        // gives the base address followed by 123&cid=5&pk=client_Cartoon.
                        final String book_bbs_url = URL.URL_BOOK_BBS + ActivityCartoon.getBookController(ActivityCartoon.this).getBookId() + "&cid=" + ActivityCartoon.getBookController(ActivityCartoon.this).getReadChapterIndex() + "&pk=client_Cartoon";
                        // Opening is delayed 250 ms, which gives the menu time to react to the
                        // click before the web page starts.
                        ActivityCartoon.this.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WebLauncher.open(ActivityCartoon.this, book_bbs_url, false);
                            }
                        }, 250);
                    }
                    break;
                    // Reports the reward event tagged cartoon, then opens the reward page right
                    // away with the book id and a fixed pk and type.
                    case 12: {
                        ArrayMap<String, String> params2 = new ArrayMap<String, String>();
                        params2.put("type", "cartoon");
                        BEvent.event("bkReward", params2);
                        final String rewardUrl = URL.URL_BOOK_REWARD + ActivityCartoon.getBookController(ActivityCartoon.this).getBookId() + "&pk=client_reReward&type=cartoon";
                        WebLauncher.open(ActivityCartoon.this, rewardUrl, false);
                        break;
                    }
                    default:
                        break;
                }
            }

        });
        mReadWindow.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem menuItem, View view) {
                // A null item is ignored; every other id is matched against the menu built by
                // IMenu.initCartoonReadMenu.
                if (menuItem == null) return;

                int id = menuItem.mId;
                switch (id) {
                    // The window is dismissed only when both its control and the stored window
                    // exist; the chapter list then starts 200 ms later.
                    case 1:
                        if (ActivityCartoon.getControlFive(ActivityCartoon.this) != null && ActivityCartoon.getCartoonWindow(ActivityCartoon.this) != null) {
                            ActivityCartoon.getControlSix(ActivityCartoon.this).dissmiss(ActivityCartoon.getCartoonWindow(ActivityCartoon.this).getId());
                        }

                        BEvent.event("catalog");
                        ActivityCartoon.this.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The chapter list gets the book id, the book name and the read
                                // chapter index, so it can mark the chapter now being read.
                                Intent intent = new Intent(ActivityCartoon.this, ActivityCartoonChapters.class);
                                intent.putExtra("cartoonId", ActivityCartoon.getBookController(ActivityCartoon.this).getBookId());
                                intent.putExtra("bookName", ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName);
                                intent.putExtra("readingChapterId", ActivityCartoon.getBookController(ActivityCartoon.this).getReadChapterIndex());
                                ActivityCartoon.this.startActivity(intent);
                                BEvent.event("catalog_view");
                            }
                        }, 200);
                        break;
                    // The reported type is the inverse of the current bullet comment state, that
                    // is the state being switched to, so it must be computed before
                    // callRefreshDanmu flips it.
                    case 15:
                        if (ActivityCartoon.getBookController(ActivityCartoon.this) != null && ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem() != null) {
                            SimpleArrayMap params2 = new ArrayMap<>();
                            params2.put("type", !ActivityCartoon.isDanmuOpened(ActivityCartoon.this) ? "open" : "close");
                            ActivityCartoon cartoon = ActivityCartoon.this;
                            ActivityCartoon.callTrackPage(cartoon, "reading", ActivityCartoon.getBookController(cartoon).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookId(), "danmaku_set", params2);
                        }
                        ActivityCartoon.callRefreshDanmu(ActivityCartoon.this);
                        break;
                    // Like item 1, the open window is dismissed first, then callShowBar runs.
                    case 4:
                        if (ActivityCartoon.getControlSeven(ActivityCartoon.this) != null && ActivityCartoon.getCartoonWindow(ActivityCartoon.this) != null) {
                            ActivityCartoon.getControlEight(ActivityCartoon.this).dissmiss(ActivityCartoon.getCartoonWindow(ActivityCartoon.this).getId());
                        }
                        ActivityCartoon.callShowBar(ActivityCartoon.this);
                        break;
                    case 14:
                        ActivityCartoon.callClearAndReloadPlaceholder(ActivityCartoon.this);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem data, View view) {

            }

        });
        setReadWindowInit(mReadWindow);
        mReadWindow.setAudioShowClickListener(new PlayTrendsView.IEventListener() {
            @Override
            public void onFirstVisible() {
                // Exposure is reported only when isVertical returns false, and only then is the
                // pending auto-buy flag set; the vertical layout reports nothing here.
                if (!ActivityCartoon.isVertical(ActivityCartoon.this)) {
                    Map<String, String> params = new ArrayMap<>();
                    params.put("page_type", "reading");
                    params.put("page_key", ActivityCartoon.getBookController(ActivityCartoon.this).getBookId());
                    params.put("cli_res_type", "expose");
                    params.put("block_type", "fn_play");
                    BEvent.showEvent(params, true, null);
                    ActivityCartoon.setAutoBuyPending(ActivityCartoon.this, true);
                }
            }

            @Override
            public void onClick() {
                // Every click on the play view is reported, whatever the orientation.
                Map<String, String> params = new ArrayMap<>();
                params.put("page_type", "reading");
                params.put("page_key", ActivityCartoon.getBookController(ActivityCartoon.this).getBookId());
                params.put("cli_res_type", "fn_play");
                BEvent.clickEvent(params, true, null);
            }
        });

        // The show is posted, after 100 ms in immersive mode and at once otherwise, and the same
        // close-or-open checks run again inside, because menu state can change between the post
        // and its run.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ActivityCartoon.getWindowControl2(ActivityCartoon.this).canCloseMenu()) {
                    ActivityCartoon.getWindowControl3(ActivityCartoon.this).dissmiss(900000000);
                    return;
                }
                if (!ActivityCartoon.getReadWindowControl(ActivityCartoon.this).canOpenMenu()) {
                    return;
                }
                // Only here does the window become visible, under the id 900000000 that the toggle
                // and the bar listeners use to dismiss it.
                ActivityCartoon.getPayWindowControl(ActivityCartoon.this).show(900000000, ActivityCartoon.getCartoonWindow(ActivityCartoon.this));
            }
        }, mReadWindow.isImmersive ? 100 : 0);

        // The gift guide check is posted 200 ms after the menu starts, on the root layout, so it
        // runs after the window has had its chance to show.
        mCartoonRootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                //判断发送礼物引导是否显示
                if (ActivityCartoon.getBookController(ActivityCartoon.this) == null || ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem() == null) {
                    return;
                }
                // A book id of 0 means no real book item, so no guide is shown for it.
                if (ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID == 0) {
                    return;
                }
                // Once the guide_send_gift flag is true the guide is never offered again.
                if (SPHelperTemp.getInstance().getBoolean("guide_send_gift", false)) {
                    return;
                }
                if (!ActivityCartoon.getBookController(ActivityCartoon.this).isGiftBoxOpen()) {
                    return;
                }
                // A null window passes this check; an existing window must report its gift control
                // as shown before the guide is offered.
                if (ActivityCartoon.getCartoonWindow(ActivityCartoon.this) != null && !ActivityCartoon.getCartoonWindow(ActivityCartoon.this).isGiftShown()) {
                    return;
                }
                // The GuideUI is created lazily on the first guide and then reused through the
                // activity accessor.
                if (ActivityCartoon.getGuideUI(ActivityCartoon.this) == null) {
                    ActivityCartoon.setGuideUI(ActivityCartoon.this, new GuideUI());
                }
                GuideUI guideUI = ActivityCartoon.getGuideUI(ActivityCartoon.this);
                ActivityCartoon cartoon = ActivityCartoon.this;
                // The guide is queued with postShow against the activity's guide anchor under the
                // cartoon-specific key.
                guideUI.postShow(cartoon, ActivityCartoon.getGuideAnchor(cartoon), "guide_send_gift_cartoon");
            }
        }, 200);
    }
}
