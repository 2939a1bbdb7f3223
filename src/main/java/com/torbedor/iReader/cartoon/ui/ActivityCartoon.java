/*
 * Hosts the cartoon reader screen: it holds the page, list and info views together with reading
 * state, and wires listeners that react to purchase replies, chapter boundaries and reload
 * requests. initView must run after the layout is set, because it looks up views by id, stores
 * window insets into static Config_Read fields and reads the danmu switch before handing off to
 * initViewState. The fee callback either clears and reloads, or opens a payment page chosen by the
 * current ad item's action. buildAdBundle packs that ad item with the book name and the current
 * render colors.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.HwDisplayRegionExUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import java.util.Observable;
import cartoon.CartoonChapterInfo;
import cartoon.CartoonBook;

import app.danmu.CartoonToolbarController;

import reader.CartoonDownloadManager;
import reader.CartoonActionCallback;

import chapter.ChapterEdgeListener;

import app.order.CartoonDownloader;

import marker.CartoonMarker;
import login.CartoonLoginHelper;

import ui.relatedbook.CartoonEventListener;

import danmu.CartoonDanmuManager;

/**
 * 漫画阅读器活动界面
 */
public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback,
        CartoonSaleView.SaleListener {

    /**
     * Observable subclass whose notifyObservers marks itself changed first, because
     * java.util.Observable skips observers while the changed flag is unset and clears the flag
     * after each notification, so every call here reaches all registered observers.
     */
    public class CartoonObservable extends Observable {
        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    }

    public static boolean sEnabled = true;
    /**
     * MODE_CHAPTER and MODE_LIST share the values 1 and 2 with MODE_SCROLL_VERTICAL and
     * MODE_SCROLL_HORIZONTAL, so a mode int has meaning only alongside the field it is stored in.
     */
    public static final int MODE_CHAPTER = 1;
    public static final String TAG = "ActivityCartoon";
    public static final int MODE_LIST = 2;
    public static final int MODE_SCROLL_VERTICAL = 1;
    public static final int MODE_SCROLL_HORIZONTAL = 2;
    public static final long LOADING_TIMEOUT_MS = 90000L;
    // 上次提示"已是最新章节"的时间
    public static long sLastChapterId = -1L;
    public static final int ROTATION_REVERSE_LANDSCAPE = 3;
    public View rootView;
    public CartoonViewPager viewPager;
    public DanmuInfoView danmuInfoView;
    public CartoonPageView pageView;
    public CartoonListView listView;
    public CartoonPageView currentPageView;
    public CartoonInfoView infoView;
    public CartoonPagerAdaper pagerAdapter;
    public RelativeLayout bottomContainer;
    public CartoonDownloadManager listAdapter;
    public boolean isDanmuVisible;
    public NightShadowFrameLayout nightShadowLayout;
    public boolean isReading;
    public int currentIndex;
    public boolean isLastChapter;
    public boolean danmuOpen;
    public boolean isLoadingNext;
    public boolean isFirstChapter;
    public boolean flagLoaded;
    public boolean isLoadingChapter;
    public int displayMode;
    public int currentPageIndex;
    public WindowCartoonRead cartoonReadWindow;
    public CartoonBook bookController;
    public ConfigChanger configChanger;
    public CartoonPaintHead.PaintPage currentPage;
    public SparseArray<CartoonPaintHead> paintHeads;
    public BroadcastReceiver receiver;
    public String bookKey;
    public boolean isAutoBuyPending;
    public boolean isLeftRight;
    public boolean autoRotateEnabled;
    public WindowBase baseWindow;
    public ZyEditorView editorView;
    public GuideUI guideUi;
    public CartoonToolbarController bottomMenu;
    public CartoonChapterInfo chapterInfo;
    public int savedPosition;
    public CartoonMarker cartoonMarker;
    public SystemBarTintManager systemBarManager;
    public ReadDuration readDuration;
    public boolean nightMode;
    public CartoonDanmuManager.PopInfo popInfo;
    public boolean performAnim;
    public View anchorView;
    public CartoonDanmuManager.AdItem adItem;
    public long lastRefreshTime;
    public boolean isFullscreen;
    public Runnable autoRefreshTask;
    public CartoonEventListener.Callback eventCallback;
    public OrientationEventListener orientationListener;
    public boolean hasPendingInfo;
    public String bookId;
    public Runnable floatMessageCheck;
    public CartoonEventListener cacheListener;
    public CartoonDanmuManager.AdConfig adConfig;
    public Display display;
    public boolean canShowLoadError = true;
    public boolean isSwitching = false;
    public int pendingOrientation = -1;
    /**
     * Created together with the activity, so it is never null for code that registers or notifies
     * observers.
     */
    public CartoonObservable pageObservable = new CartoonObservable();
    public boolean isLoading = false;
    public boolean needRefresh = false;
    public int cartoonType = -1;
    public boolean feePageEnabled = true;
    /**
     * Reply handler for the fee flow. A null bundle is ignored, and a true "clearData" takes
     * precedence over any fee URL. Otherwise a non-empty feeUrl on an activity that is not
     * finishing marks pending info and, when an ad item exists, opens that URL.
     */
    public Callback feeCallback = new Callback() {
        @Override
        public void onReply(Bundle outer, Object... param) {
            if (outer == null) {
                return;
            }
            boolean clearData = outer.getBoolean("clearData");
            if (clearData) {
                clearAndReload();
            } else {
                String feeProductUrl = outer.getString("feeUrl", "");
                if (!TextUtils.isEmpty(feeProductUrl) && !isFinishing()) {
                    // hasPendingInfo is set before the adItem check, so it becomes true even when
                    // adItem is null and no page is opened.
                    hasPendingInfo = true;
                    if (adItem != null) {
                        // The "full_h5" action opens the URL through PluginRely in a new activity
                        // with the right icon hidden. Any other action pauses the shared
                        // CartoonDownloader before launching ActivityFee.
                        if ("full_h5".equals(adItem.action)) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("newActivity", true);
                            bundle.putBoolean("hideRightIcon", true);
                            PluginRely.startActivityOrFragment(ActivityCartoon.this, feeProductUrl, bundle);
                        } else {
                            CartoonDownloader.getInstance().pause();
                            Intent intent = new Intent(ActivityCartoon.this, ActivityFee.class);
                            intent.putExtra("feeUrl", feeProductUrl);
                            intent.putExtra("start_from", 1);
                            // The fee activity starts for a result under request code 0x1000 with
                            // start_from 1. The slide-in animation is applied right after the
                            // launch so that it replaces the default transition.
                            startActivityForResult(intent, 0x1000);
                            Util.overridePendingTransition(ActivityCartoon.this, R.anim.slide_in_bottom_500, 0);
                        }
                    }
                }
            }
        }
    };
    /**
     * Shows toasts at chapter boundaries, but only when the matching isLastChapter or
     * isFirstChapter flag is set.
     */
    public ChapterEdgeListener edgeListener = new ChapterEdgeListener() {
        @Override
        public void onLastChapter() {
            // 一秒内不重复提示
            if (isLastChapter && !(System.currentTimeMillis() - sLastChapterId > 0L
                    && System.currentTimeMillis() - sLastChapterId < 1000L)) {
                // Worked example: sLastChapterId starts at -1, so the first difference is far
                // above 1000 and the toast shows. If it was stamped at 5000 and the edge is hit at
                // 5600, 600 lies inside (0, 1000) and nothing happens; at 6200 the gap of 1200
                // lets it show again. The stamp is updated only when the toast and
                // onLastChapterReached actually run.
                APP.showToast(R.string.cartoon_read_lastest_chapter);
                onLastChapterReached();
                sLastChapterId = System.currentTimeMillis();
            }
        }

        @Override
        public void onFirstChapter() {
            // Unlike the last-chapter toast, this one has no time throttle.
            if (isFirstChapter) {
                APP.showToast(R.string.tip_already_first_chapter);
            }
        }
    };
    /**
     * Both reload paths show a no-network toast when Device.getNetType() returns -1 but still
     * attempt the reload. onReloadPage resets the book controller's loader before reloading that
     * single page, so bookController must already be set.
     */
    public CartoonPageView.ReloadListener reloadListener = new CartoonPageView.ReloadListener() {
        @Override
        public void onReloadPage(CartoonPaintHead.PaintPage page) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            bookController.loader.reset();
            bookController.loadPage(page, 11);
        }

        @Override
        public void onReloadChapter(int chapterIndex) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            // A whole-chapter retry goes through loadChapter with the same mode value 11 that the
            // page reload passes.
            loadChapter(chapterIndex, 11);
        }
    };

    private void initView() {
        nightShadowLayout = (NightShadowFrameLayout) findViewById(R.id.layout_cartoon_browser);
        // setOnApplyWindowInsetsListener and WindowInsets exist only from API 20 (KITKAT_WATCH),
        // so on older devices Config_Read keeps whatever inset values it already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            nightShadowLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    boolean isChanged = false;
                    if (insets != null) {
                        // isChanged is computed before the static fields are overwritten. It is
                        // true only when both the right and the left insets differ from the stored
                        // values; a change on one side alone leaves it false.
                        isChanged = Config_Read.mSystemWindowInsetRight != insets.getSystemWindowInsetRight() && Config_Read.mSystemWindowInsetLeft != insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }
                    // The read window's padding is adjusted only when the window exists and
                    // isChanged is true, so a change in the bottom inset alone never triggers it.
                    if (cartoonReadWindow != null) {
                        if (isChanged) {
                            cartoonReadWindow.adjustPadding();
                        }
                    }
                    // On devices that support a display region, the raw insets go to
                    // HwDisplayRegionExUtil and the region is applied again to this activity.
                    // Returning the insets unchanged lets child views still receive them.
                    if (CartoonLoginHelper.isDisplayRegionSupported()) {
                        HwDisplayRegionExUtil.getInstance().applyInsets(insets);
                        ActivityCartoon.applyDisplayRegion(ActivityCartoon.this);
                    }
                    return insets;
                }
            });
        }
        infoView = (CartoonInfoView) findViewById(R.id.cartoon_bottom_info_layout);
        danmuInfoView = (DanmuInfoView) findViewById(R.id.tv_cartoon_bottom_danmu_info);
        pageView = (CartoonPageView) findViewById(R.id.cartoon_loading_error_view);
        bottomContainer = (RelativeLayout) findViewById(R.id.rl_bottom_view);
        bottomMenu = new CartoonToolbarController();
        // The danmu state comes from the stored read config, and the info view receives its
        // inverse as the closed flag.
        danmuOpen = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        danmuInfoView.setDanmuClosed(!danmuOpen);

        // initViewState runs last, after every view field above has been assigned.
        initViewState();
    }

    /**
     * Copies the ad item's text, url, type and action into a new Bundle. The numeric id becomes a
     * string by concatenation, so id 42 is stored as "42". bookName is added only when
     * bookController and its book item are both non-null, so receivers must handle a missing key.
     */
    private Bundle buildAdBundle(CartoonDanmuManager.AdItem item) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCartoon", true);
        bundle.putBoolean("performAnim", performAnim);
        bundle.putString("text", item.text);
        bundle.putString("url", item.url);
        bundle.putString("type", item.type);
        bundle.putString("action", item.action);
        bundle.putString("adItemId", "" + item.id);
        bundle.putString("bookId", bookId);
        CartoonBook book = bookController;
        if (book != null && book.getBookItem() != null) {
            bundle.putString("bookName", bookController.getBookItem().mName);
        }
        // A fresh RenderConfig is built on every call, so the font and background colors match the
        // read config at the moment the bundle is made.
        RenderConfig config = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
        bundle.putInt("textColor", config.getFontColor());
        bundle.putInt("textBgColor", config.getBgColor());
        return bundle;
    }
}
