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

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.cartoon.download.CartoonChapterManager;
import app.cloud.NoteCloudManager;
import app.danmu.CartoonToolbarController;
import app.order.CartoonDownloader;
import app.shelf.BookShelfManager;
import bean.CartoonInfo;
import bookcheck.BookChecker;
import bookshelf.CartoonBookshelfManager;
import cache.CartoonPageCache;
import cartoon.CartoonBook;
import cartoon.CartoonChapterInfo;
import cartoon.CartoonLayoutManager;
import cartoon.CartoonLayoutResult;
import cartoon.CartoonUtil;
import cartoonaction.CartoonActionHandler;
import cartoonextra.CartoonExtension;
import cartoonfeature.CartoonFeature;
import cartoonpager.PagerDataSource;
import cartoonread.CartoonReadHelper;
import chapter.ChapterEdgeListener;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.HwDisplayRegionExUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;
import com.torbedor.net.HttpChannel;
import com.vellelor.cata.akmh.R;
import common.StringUtil;
import danmu.CartoonDanmuManager;
import app.danmu.DanmuManager;
import danmu.DanmuController;
import drm.DrmChapterRegistry;
import feature.CartoonSwitch;
import http.HttpEvent;
import http.HttpEventListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import login.CartoonLoginHelper;
import login.LoginHelper;
import marker.CartoonMarker;
import moremenu.MoreMenuHelper;
import order.AutoOrderManager;
import org.json.JSONObject;
import app.cartoon.download.CartoonHeadManager;
import permission.PushPermission;
import reader.CartoonActionCallback;
import reader.CartoonDownloadManager;
import reader.ReadController;
import readtask.ReadTask;
import report.PageReporter;
import router.ActivityNavigator;
import session.ReadSession;
import stat.EventTracker;
import toast.CartoonToastHelper;
import ui.relatedbook.CartoonEventListener;
import util.DeviceConfig;
import vip.FeeDialogHelper;
import vip.VipUrls;
import web.WebLauncher;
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
    public CartoonPaintHead.CartoonPaintPage currentPage;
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
    public CartoonInfo.AdItem adItem;
    public long lastRefreshTime;
    public boolean isFullscreen;
    public Runnable autoRefreshTask;
    public CartoonEventListener.Callback eventCallback;
    public OrientationEventListener orientationListener;
    public boolean hasPendingInfo;
    public String bookId;
    public Runnable floatMessageCheck;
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
        public void onReloadPage(CartoonPaintHead.CartoonPaintPage page) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            bookController.paintLoader.reset();
            bookController.loadPaint(page, 11);
        }

        @Override
        public void onReloadChapter(int chapterIndex) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            // A whole-chapter retry goes through loadChapter with the same mode value 11 that the
            // page reload passes.
            downloadPaint(chapterIndex, 11);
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
    private Bundle buildAdBundle(CartoonInfo.AdItem item) {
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
    /*
     * Static accessors on the activity's fields, for the listeners and helpers that reach the
     * activity through an ActivityCartoon argument.
     */
    public static CartoonEventListener getActionListener(ActivityCartoon a) {
        return a.actionListener;
    }

    public static CartoonInfo.AdItem getAdItem(ActivityCartoon a) {
        return a.adItem;
    }

    public static void setAdItem(ActivityCartoon a, CartoonInfo.AdItem value) {
        a.adItem = value;
    }

    public static CartoonBook getBookController(ActivityCartoon a) {
        return a.bookController;
    }

    public static String getBookId(ActivityCartoon a) {
        return a.bookId;
    }

    public static CartoonInfo.VipInfo getBookInfo(ActivityCartoon a) {
        return a.bookInfo;
    }

    public static void setBookInfo(ActivityCartoon a, CartoonInfo.VipInfo value) {
        a.bookInfo = value;
    }

    public static WindowCartoonRead getCartoonWindow(ActivityCartoon a) {
        return a.cartoonReadWindow;
    }

    public static void setCartoonWindow(ActivityCartoon a, WindowCartoonRead value) {
        a.cartoonReadWindow = value;
    }

    public static WindowControl getControlOne(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getControlTwo(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getControlThree(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getControlFour(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getControlFive(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getControlSix(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getControlSeven(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getControlEight(ActivityCartoon a) {
        return a.mControl;
    }

    public static WindowControl getWindowControl2(ActivityCartoon a) {
        return a.mControl;
    }

    public static CartoonPageView getCurrentPageView(ActivityCartoon a) {
        return a.currentPageView;
    }

    public static DanmuController getDanmuController(ActivityCartoon a) {
        return a.danmuController;
    }

    public static ZyEditorView getEditorView(ActivityCartoon a) {
        return a.editorView;
    }

    public static View getGuideAnchor(ActivityCartoon a) {
        return a.anchorView;
    }

    public static CartoonDownloadManager getListAdapter(ActivityCartoon a) {
        return a.listAdapter;
    }

    public static CartoonListView getListView(ActivityCartoon a) {
        return a.listView;
    }

    public static View getMessageView(ActivityCartoon a) {
        return a.messageView;
    }

    public static int getOrientationMode(ActivityCartoon a) {
        return a.orientationMode;
    }

    public static void setOrientationMode(ActivityCartoon a, int value) {
        a.orientationMode = value;
    }

    public static CartoonPageView getPageView(ActivityCartoon a) {
        return a.pageView;
    }

    public static SparseArray<CartoonPaintHead> getPaintHeads(ActivityCartoon a) {
        return a.paintHeads;
    }

    public static SystemBarTintManager getTintManager(ActivityCartoon a) {
        return a.systemBarManager;
    }

    public static boolean isDanmuOpened(ActivityCartoon a) {
        return a.danmuOpen;
    }

    public static boolean isDataReady(ActivityCartoon a) {
        return a.feePageEnabled;
    }

    public static boolean isLoadingChapter(ActivityCartoon a) {
        return a.isLoadingChapter;
    }

    public static void setLoadingChapter(ActivityCartoon a, boolean value) {
        a.isLoadingChapter = value;
    }

    public static boolean isSwitching(ActivityCartoon a) {
        return a.isSwitching;
    }

    public static void setSwitching(ActivityCartoon a, boolean value) {
        a.isSwitching = value;
    }

    public static boolean isWaitingFee(ActivityCartoon a) {
        return a.hasPendingInfo;
    }

    public static void setWaitingFee(ActivityCartoon a, boolean value) {
        a.hasPendingInfo = value;
    }

    public static void setCurrentWindow(ActivityCartoon a, WindowBase value) {
        a.baseWindow = value;
    }

    public static void setFeeInfo(ActivityCartoon a, CartoonInfo.FeeInfo value) {
        a.feeInfo = value;
    }

    public static void setFlagLoaded(ActivityCartoon a, boolean value) {
        a.flagLoaded = value;
    }

    public static void setInitialized(ActivityCartoon a, boolean value) {
        a.isEnabledWindowPending = value;
    }

    public static void setPageLoaded(ActivityCartoon a, boolean value) {
        a.canOrientate = value;
    }

    public static void setListScrollState(ActivityCartoon a, int value) {
        a.scrollState = value;
    }

    public static void setLocked(ActivityCartoon a, boolean value) {
        a.isLocked = value;
    }

    public static void setPerformAnim(ActivityCartoon a, boolean value) {
        a.performAnim = value;
    }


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
    /*
     * getReadView and getCurrentAdapter must stay in step, since both choose between the pager and the
     * list from the same CartoonHelper.isPageMode check.
     */

    public static final int PRELOAD_COUNT = 3;
    public RelativeLayout rootLayout;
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
    public boolean editing;
    public boolean started;
    public View messageView;
    public CartoonDanmuManager.Listener danmuListener;
    public boolean floatShown = false;
    /**
     * -1 means not yet worked out; applyLayoutPadding sets 1 for a 90 degree rotation and 2 for
     * 270 degrees.
     */
    public int layoutMode = -1;

    /**
     * These static helpers give outside classes and anonymous runnables a way to reach private
     * members and fields of this activity.
     */
    public static void accessShowPageInfo(ActivityCartoon cartoon, CartoonPaintHead.CartoonPaintPage page) {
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
            SystemBarUtil.setSystemBarEnabled(systemBarManager, false);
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
            bundle.putInt("chapterId", bookController.chapterIndex);
            bundle.putInt("fromType", 1);
            if (bookController.getBookItem() != null) {
                bundle.putString("name", bookController.getBookItem().mName);
            }
            // overStatus is 1 for a finished book and 0 otherwise.
            if (!bookController.isBookOver()) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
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
        PagerDataSource adapter = getCurrentAdapter();
        if (adapter != null) {
            // The adapter is told first so its data change is in place when the pager is notified
            // and the position moves.
            adapter.removeHeadPlaceholder();
            boolean pageMode = CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait());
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
        PagerDataSource adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.removeTailPlaceholder();
            if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
                int current = viewPager.getCurrentPosition();
                // Clamps the page to the last valid index; for example with 5 items a current
                // position of 5 becomes 4.
                int position = current >= adapter.getSize() ? adapter.getSize() - 1 : current;
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);
            } else {
                if (listView.getFirstVisiblePosition() >= adapter.getSize()) {
                    listView.setSelection(adapter.getSize() - 1);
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
        data.ext = (SimpleArrayMap) ext;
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
        isReading = false;
        if (bookController != null) {
            NoteCloudManager cloudManager = NoteCloudManager.getInstance();
            CartoonBook book = bookController;
            // Read time is reported together with the device brand and model joined into one
            // string.
            cloudManager.reportReadTime(book == null ? -1L : book.getReadTime(), DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            // Shelf progress is only updated for books whose file is already on the shelf.
            if (bookController.getBookItem() != null && BookShelfManager.getInstance().contains(bookController.getBookItem().mFile)) {
                BookShelfManager.getInstance().updateProgress(bookController.getBookItem().mFile, bookController.getReadPosition(), bookController.getReadChapterIndex());
            }
            // Progress is saved before close is called on the controller.
            bookController.saveProgress();
            bookController.close();
        }
        CartoonMarker currentMarker = cartoonMarker;
        if (currentMarker != null) {
            currentMarker.release(true, false);
        }
        Intent intent = new Intent();
        // Extras for the similar-books float are only added when the tail was reached and the book
        // is finished and has a non-empty name.
        if (tailReached) {
            CartoonBook book = bookController;
            if (book != null && book.getBookItem() != null && !TextUtils.isEmpty(bookController.getBookItem().mName)
                    && bookController.isBookOver()) {
                intent.putExtra("isShowSimilarityFloat", true);
                intent.putExtra("bookId", bookController.getBookItem().mBookID);
                intent.putExtra("bookName", bookController.getBookItem().mName);
            }
        }
        intent.putExtra("isOverStatus", isBookOver());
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
        if (floatMessageCheck == null) {
            floatMessageCheck = new Runnable() {
                @Override
                public void run() {
                    LOG.E("ActivityCartoon", "checkShowFloatMessage");
                    ActivityCartoon.checkShowFloatMessage(ActivityCartoon.this);
                }
            };
        } else {
            IreaderApplication.getInstance().getHandler().removeCallbacks(floatMessageCheck);
        }
        IreaderApplication.getInstance().getHandler().postDelayed(floatMessageCheck, 1000L);
    }

    private Bitmap getCurrentPageBitmap() {
        ViewGroup group = getReadView();
        if (group != null) {
            // Scans children from last to first and returns the bitmap of the page whose tag
            // matches both the current page index and chapter index, or null when none matches.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                // Every child of the read view is cast to CartoonPageView.
                CartoonPageView childAt = (CartoonPageView) group.getChildAt(i);
                CartoonPaintHead.CartoonPaintPage tag = (CartoonPaintHead.CartoonPaintPage) childAt.getTag(R.id.tag_key);
                if (tag != null && tag.pageIndex == bookController.getReadPageIndex() && tag.paintHead.mChapID == bookController.getReadChapterIndex()) {
                    return childAt.getBitmap();
                }
            }
        }
        return null;
    }

    private ViewGroup getReadView() {
        if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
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
    private PagerDataSource getCurrentAdapter() {
        if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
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
            systemBarManager = SystemBarUtil.getSystemBar(this, false);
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

    /*
     * Reader screen for cartoon books. It keeps the paging and list views, the info, danmu and
     * night-shadow views, the book controller, and a SparseArray of paint heads keyed by chapter
     * index. A dynamic broadcast receiver sends clock and battery updates to the info view. The
     * read-menu window drives seeking and previous, next and reset jumps through callLoadRect or
     * callLoadPage. refreshAfterChange then moves either the ViewPager (page mode) or the ListView
     * (list mode) to match the new position and saves it on the book controller. The circle
     * recent-count request runs at most once per book every twelve hours.
     */

    public static final int REFRESH_RETRY_COUNT = 2;
    public static final int REFRESH_SEEK = 1;
    public static final int REFRESH_PAGE = 2;
    public boolean isLocked;
    /**
     * Only its expireTime, in seconds, is read here, by isTrialActive.
     */
    public CartoonDanmuManager.CartoonChapterItem chapterItem;

    /**
     * The receiver is stored in the field. Calling this twice overwrites the field and registers a
     * second receiver, leaving the first one still registered.
     */
    private void registerTimeReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {// 监听时间变化
                    getInfoView(ActivityCartoon.this).updateTime();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {// 监听电池变化
                    // Missing extras fall back to level 0 and scale 100. The variable named status
                    // actually holds the scale, so the info view gets level and scale as a pair.
                    int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    getInfoView(ActivityCartoon.this).updateBattery(current, status);
                }
            }
        };

        //注册
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is delivered only to receivers registered in code, which is why
        // registration happens here and not in a manifest.
        filter.addAction(Intent.ACTION_TIME_TICK);// 每分钟变化
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);// 监听电池变化
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery intent at
        // once and the battery display is filled without waiting for a change.
        registerReceiver(receiver, filter);
    }

    private void initDanmuClick() {
        danmuInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Clicks that Util.inQuickClick(800) reports as too close to the previous one are
                // dropped before any tracking or state change.
                if (Util.inQuickClick(800)) {
                    return;
                }
                if (getBookController(ActivityCartoon.this) != null && getBookController(
                        ActivityCartoon.this).getBookItem() != null) {
                    // The tracked action is chosen from the danmu state before the click acts on
                    // it: "danmaku_edit" when danmu is already open, "danmaku_open" otherwise.
                    clickEvent("reading", getBookController(
                            ActivityCartoon.this).getBookItem().mName, getBookController(
                            ActivityCartoon.this).getBookId(), isDanmuOpened(
                            ActivityCartoon.this) ? "danmaku_edit" : "danmaku_open", null);
                }
                // With danmu open, a logged-in user gets the editor view and anyone else is sent
                // to login. With danmu closed, the click only refreshes danmu.
                if (isDanmuOpened(ActivityCartoon.this)) {
                    if (PluginRely.isLoginSuccess()) {
                        getEditorView(ActivityCartoon.this).setVisibility(View.VISIBLE);
                    } else {
                        LoginHelper.startLogin(ActivityCartoon.this);
                    }
                } else {
                    toggleDanmu();
                }
            }
        });
    }

    private void ensurePaintConfig() {
        // Needs bookController to be set. Once cartoonMarker exists, later calls do nothing,
        // even if the chapter has changed since.
        if (cartoonMarker == null && bookController != null) {
            int chapterIndex = bookController.chapterIndex;
            cartoonMarker = new CartoonMarker(28, Util.getIntValue(this.bookController.getBookId()), chapterIndex, 0, 0.0F, 0.0F);
        }
    }

    private boolean isTrialActive() {
        // The checks short-circuit left to right, so chapterItem.expireTime is read only after the
        // first three pass. Current time is turned into seconds before comparing, e.g. 5,000 ms
        // becomes 5, which is active while expireTime is above 5.
        return CartoonSwitch.isEnabled() && hasFeeInfo() && APP.isScreenPortrait && System.currentTimeMillis() / 1000 < chapterItem.expireTime;
    }

    private void initReadWindow(final WindowCartoonRead readWindow) {
        // A snapshot of the read position taken when the window is set up. Reset and the
        // reset-button state always compare against this value, not against later saved positions.
        final String bookPosition = bookController.getReadPosition();
        CartoonPaintHead head = paintHeads.get(bookController.getReadChapterIndex());
        // With no paint head for the current chapter, the progress bar starts at 1 of 1.
        if (head == null) {
            readWindow.initWindowReadProgress(1, 1, 1, 1);
        } else {
            readWindow.initWindowReadProgress(head.getPageSize(), 1, bookController.getReadPageIndex(), 1);
        }
        readWindow.setListenerSeek(new ListenerSeek() {
            @Override
            public void adjust(View v, int progress, int maxProgress) {
                // Ignores calls when no heads are loaded or the progress values are out of range.
                // The integer division by 100 gives the page numbers, e.g. progress 450 with max
                // 1200 shows 4 of 12.
                if (getPaintHeads(ActivityCartoon.this) == null || getPaintHeads(ActivityCartoon.this).size() < 1 || progress < 0 || maxProgress <= 0) {
                    return;
                }
                CartoonPaintHead head = (CartoonPaintHead) getPaintHeads(ActivityCartoon.this).get(
                        getBookController(ActivityCartoon.this).getReadChapterIndex());
                if (head != null) {
                    readWindow.setRemindVisible(View.VISIBLE);
                    readWindow.setChapName(head.mChapName);
                    readWindow.setPagePercent(progress / 100, maxProgress / 100);
                }
            }

            @Override
            public void onSeek(View v, int progress, int maxProgress) {
                if (getPaintHeads(ActivityCartoon.this) == null || getPaintHeads(ActivityCartoon.this).size() < 1)
                    return;
                readWindow.setPagePercent(progress / 100, maxProgress / 100);
                // Jumps within the current chapter to page progress / 100, then compares the new
                // chapter and page with the snapshot to enable or disable the reset button.
                refreshAfterChange(1, getBookController(
                        ActivityCartoon.this).getReadChapterIndex(), progress / 100,0);
                // parsePosition returns the chapter index at [0] and the page index at [1], as
                // used in both comparisons.
                int[] lastBookPosition = CartoonUtil.parsePosition(bookPosition);
                readWindow.setResetButtonStatus(getBookController(ActivityCartoon.this).getReadChapterIndex() != lastBookPosition[0] || getBookController(
                        ActivityCartoon.this).getReadPageIndex() != lastBookPosition[1]);
                if (getBookController(ActivityCartoon.this) != null && getBookController(
                        ActivityCartoon.this).getBookItem() != null) {
                    EventTracker.onEvent("reading",
                            getBookController(ActivityCartoon.this).getBookItem().mName,
                            "" + getBookController(ActivityCartoon.this).getBookItem().mBookID,
                            "slide", "", "", "", null);
                }
            }
        });
        // Same condition as shouldShowAddBook: shown only when the book is not locked, the shelf
        // is supported and enabled, the book is not being read, and it is not already in the
        // shelf.
        cartoonReadWindow.setAddBkVisible((this.isLocked || !CartoonHelper.isShelfSupported() || !CartoonHelper.isShelfAddEnabled() || this.isReading || CartoonHelper.isInShelf()) ? false : true);
        readWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is compared without case against "Reset", "Pre" and "Next". Any other
                // tag skips straight to the reset-button update at the end.
                String tag = (String) v.getTag();
                boolean isCurrent = true;
                if (tag.equalsIgnoreCase("Reset")) {
                    if (getPaintHeads(ActivityCartoon.this) == null || getPaintHeads(ActivityCartoon.this).size() < 1)
                        return;
                    int[] readPosition = CartoonUtil.parsePosition(bookPosition);
                    // Reloads the snapshot position only when the current chapter or page differs
                    // from it, so Reset at the snapshot does nothing.
                    if (getBookController(ActivityCartoon.this).getReadChapterIndex() != readPosition[0] || getBookController(
                            ActivityCartoon.this).getReadPageIndex() != readPosition[1]) {
                        refreshAfterChange(1, readPosition[0], readPosition[1], 0);
                    }
                } else if (tag.equalsIgnoreCase("Pre")) {
                    setFlagLoaded(ActivityCartoon.this,true);
                    // Before moving, the page at the current read position is looked up through
                    // the chapter helper and reported through callPageChanged.
                    PagerDataSource adapter = getCurrentAdapter();
                    if (adapter != null) {
                        int position = adapter.indexOfChapter(getBookController(
                                ActivityCartoon.this).getReadChapterIndex(), getBookController(
                                ActivityCartoon.this).getReadPageIndex());
                        CartoonPaintHead.CartoonPaintPage page = adapter.get(position);
                        callPageChanged(ActivityCartoon.this, page);
                    }
                    // The target is the previous chapter, opened at page 1 if its paint head is
                    // loaded, otherwise requested with callLoadPage. No lower bound is checked
                    // here.
                    int chapterIndex = getBookController(ActivityCartoon.this).getReadChapterIndex() - 1;
                    if (getPaintHeads(ActivityCartoon.this).indexOfKey(chapterIndex) >= 0) {
                        refreshAfterChange(1, chapterIndex, 1,0);
                    }else{
                        callLoadPage(ActivityCartoon.this,chapterIndex,11);
                    }
                } else if (tag.equalsIgnoreCase("Next")) {
                    setFlagLoaded(ActivityCartoon.this,true);
                    PagerDataSource adapter = getCurrentAdapter();
                    if (adapter != null) {
                        int position = adapter.indexOfChapter(getBookController(
                                ActivityCartoon.this).getReadChapterIndex(), getBookController(
                                ActivityCartoon.this).getReadPageIndex());
                        CartoonPaintHead.CartoonPaintPage page = adapter.get(position);
                        callPageChanged(ActivityCartoon.this, page);
                    }
                    // Mirrors "Pre" with the next chapter, and also sends the "CLI_chapter_switch"
                    // event with source "ReadMenu".
                    int chapterIndex = getBookController(ActivityCartoon.this).getReadChapterIndex() + 1;
                    if (getPaintHeads(ActivityCartoon.this).indexOfKey(chapterIndex) >= 0) {
                        refreshAfterChange(1, chapterIndex, 1,0);
                    }else{
                        callLoadPage(ActivityCartoon.this,chapterIndex,11);
                    }
                    CartoonDownloader.getInstance().reportClick("CLI_chapter_switch",
                            "ReadMenu");
                }
                int[] lastBookPosition = CartoonUtil.parsePosition(bookPosition);
                // isCurrent is always true, so the button is enabled exactly when the position
                // differs from the snapshot.
                readWindow.setResetButtonStatus(getBookController(ActivityCartoon.this).getReadChapterIndex() != lastBookPosition[0] || getBookController(
                        ActivityCartoon.this).getReadPageIndex() != lastBookPosition[1] ? isCurrent : false);
            }
        });
    }

    private boolean shouldShowAddBook() {
        return !isLocked && CartoonHelper.isShelfSupported() && CartoonHelper.isShelfAddEnabled() && !isReading && !CartoonHelper.isInShelf();
    }

    /**
     * Empties the chapter heads and both adapters, points them at the current bookController, and
     * sets each adapter on its view again so the view rebuilds. A null adapter is skipped.
     */
    private void resetAdapters() {
        if (paintHeads != null) {
            paintHeads.clear();
        }
        if (pagerAdapter != null) {
            pagerAdapter.clearData();
            pagerAdapter.setPageCallback(bookController);
            viewPager.setAdapter(pagerAdapter);
        }
        if (listAdapter != null) {
            listAdapter.clearData();
            listAdapter.setBook(bookController);
            listView.setAdapter(listAdapter);
        }
    }

    private boolean isBookOver() {
        // A missing controller or book item counts as over. Otherwise only mBookOverStatus == 1
        // does.
        return bookController == null || bookController.getBookItem() == null || bookController.getBookItem().mBookOverStatus == 1;
    }

    private boolean checkScreenFlag(boolean flag) {
        boolean isPortrait = isScreenPortrait();
        if (flag) {
            // Picks the displayMode flag to test by the flag argument and the orientation: 2 or 8
            // when flag is true, 1 or 4 when false, portrait first in each pair.
            int mode = isPortrait ? 2 : 8;
            return CartoonHelper.hasFlag(displayMode, mode);
        } else {
            int mode = isPortrait ? 1 : 4;
            return CartoonHelper.hasFlag(displayMode, mode);
        }
    }

    /**
     * type 1 jumps to an absolute chapter and page and saves it as the read position. Type 3 only
     * refreshes the active adapter. Type 2 moves by pageOffset from where the view is now. Other
     * values do nothing.
     */
    private void refreshAfterChange(int type, int chapterIndex, int pageIndex, int pageOffset) {
        if (type == 1) {
            PagerDataSource adapter = getCurrentAdapter();
            int chapterOffset = adapter.indexOfChapter(chapterIndex, pageIndex);
            if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
                // When the target already equals the pager's current item, the pager is first
                // placed on the page of the saved read position and then on the target. The target
                // is therefore set from a different item.
                if (chapterOffset == viewPager.getCurrentPosition()) {
                    String lastBookPosition = bookController.getReadPosition();
                    int pager = adapter.indexOfChapter(bookController.getChapterIndexOf(lastBookPosition), bookController.getPageIndexOf(lastBookPosition));
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(pager, false);
                }
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(chapterOffset, false);
                // Binds content to the current view only when the offset is inside the adapter's
                // data, so a position outside the data does not throw.
                if (pagerAdapter.getData() != null && chapterOffset < pagerAdapter.getData().size() && chapterOffset >= 0) {
                    CartoonPaintHead.CartoonPaintPage page = (CartoonPaintHead.CartoonPaintPage) pagerAdapter.getData().get(chapterOffset);
                    pagerAdapter.bindPageContent(page, pagerAdapter.getCurrentView());
                }
            } else {
                listAdapter.notifyDataSetChanged();
                listView.setSelection(chapterOffset);
                // After 700 ms the toolbar controller gets a first visible item of 0 and the
                // list's child count, read after the new selection has taken effect.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getToolbarController(ActivityCartoon.this).setFirstVisibleItem(0);
                        getToolbarController(ActivityCartoon.this).setVisibleCount(getListView(ActivityCartoon.this).getChildCount());
                    }
                }, 700);
            }
            // The read position is saved only after the view has moved. The progress display is
            // then updated from the adapter's page at that offset.
            bookController.setReadPosition(chapterIndex, pageIndex);
            CartoonPaintHead.CartoonPaintPage page = adapter.get(chapterOffset);
            updateReadProgress(page);
        } else if (type == 3) {
            if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
                pagerAdapter.notifyDataSetChanged();
            } else {
                listAdapter.notifyDataSetChanged();
            }
        } else if (type == 2) {
            if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
                int currentIndex = viewPager.getCurrentPosition();
                // A pager at position 0 falls back to the saved read page minus one. For example,
                // read page 5 with pageOffset 1 lands on index 5.
                if (currentIndex == 0) {
                    currentIndex = bookController.getReadPageIndex() - 1;
                }
                pagerAdapter.notifyDataSetChanged();
               viewPager.setCurrentItem(currentIndex + pageOffset,false);
                if (pagerAdapter.getData() != null && (currentIndex + pageOffset) < pagerAdapter.getData().size() && (currentIndex + pageOffset) >= 0) {
                    CartoonPaintHead.CartoonPaintPage page = (CartoonPaintHead.CartoonPaintPage) pagerAdapter.getData().get(currentIndex + pageOffset);
                     pagerAdapter.bindPageContent(page, pagerAdapter.getCurrentView());
                }
            } else {
                int currIndex = listView.getFirstVisiblePosition();
                // Same fallback as page mode, using the list's first visible position.
                if (currIndex == 0) {
                    currIndex = bookController.getReadPageIndex() - 1;
                }
                listAdapter.notifyDataSetChanged();
                listView.setSelection(currIndex + pageOffset);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getToolbarController(ActivityCartoon.this).setFirstVisibleItem(0);
                        getToolbarController(ActivityCartoon.this).setVisibleCount(getListView(ActivityCartoon.this).getChildCount());
                    }
                }, 700);
            }
        }
    }

    private boolean isCommentEnabled() {
        // Null-safe chain: false when there is no chapter info or no comment info.
        return chapterInfo != null && chapterInfo.commentInfo != null && chapterInfo.commentInfo.enabled;
    }

    private void fetchCircleRecentCount(final String bookId) {
        final long lastTime = SPHelper.getInstance().getLong("circle_update_time" + bookId, 0);
        final long currentTime = System.currentTimeMillis();
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, i.e. twelve hours per book. The time is saved
        // before the request, so a failed request still blocks retries until the interval has
        // passed.
        if (currentTime - lastTime > 12 * 60 * 60 * 1000) {
            SPHelper.getInstance().setLong("circle_update_time" + bookId, currentTime);
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpEvent event, int tag, Object msg) {
                    // Only tag 5 with a non-null message is handled. A parse failure is swallowed
                    // and the stored count keeps its old value. A missing "recentCount" stores 0
                    // through optInt.
                    if (tag == 5) {
                        if (msg != null) {
                            try {
                                JSONObject json = new JSONObject((String) msg);
                                int recentCount = json.optInt("recentCount");
                                SPHelper.getInstance().setInt("circle_recent_count" + bookId, recentCount);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
            String url = URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + bookId;
            channel.getUrlString(URL.appendURLParam(url));
        }
    }

    private void downloadPaint(int chapterIndex, int chapterOffsetIndex) {
        // The paint file path is built from the book id and the chapter index as a string.
        // onLoadStart is signalled before loadPage starts loading page 1 at the given offset.
        String paintFilePath = PATH.getPaintPath(bookController.getBookId(), String.valueOf(chapterIndex));
        CartoonDownloader.getInstance().onLoadStart();
        bookController.loadPage(paintFilePath, chapterIndex, 1, chapterOffsetIndex);
    }

    private void openReaderSettings() {
        // Opens the settings screen after 200 ms with setting_type "cartoon" and a push-left slide
        // transition, after fixSystemStatusBar and the "moreSetup" event.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fixSystemStatusBar();
                BEvent.event("moreSetup");
                Intent intent = new Intent(ActivityCartoon.this, ActivityReaderSetting.class);
                intent.putExtra("setting_type", "cartoon");
                startActivity(intent);
                Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in,
                        R.anim.push_left_out);
            }
        }, 200);
    }

    private void handleWindowEvent(int type) {
        // Maps window event codes to menu toggle, page up and page down. Unknown codes are
        // ignored.
        switch (type) {
            case 910022:
                toggleReadMenu();
                break;
            case 910023:
                turnToPrevPage();
                break;

            case 910024:
                turnToNextPage();
                break;
            default:
                break;
        }
    }

    /*
     * Drives a comic reader screen: it turns chapter load results into pages for either a pager (page
     * mode) or a list (scroll mode), and handles the reading menu's night mode, danmu, protect-eyes,
     * reading-direction and report actions. onChapterResult is the central path: the first non-empty
     * result fixes display mode, orientation and content view, and later results are merged only when
     * their chapter id borders the loaded range. Empty results turn matching loading pages into failed
     * pages instead. State is shared through public fields such as paintHeads, displayMode,
     * cartoonType and currentPage, which the menu callbacks and static accessors read back through the
     * activity.
     */

    public int pagePosition;
    /**
     * Set only when the first chapter put into an empty adapter has id 1.
     */
    public boolean firstChapterReached;
    /**
     * Holds the open type taken from the first result, or from a saved layout; cartoonType falls
     * back to it while still -1.
     */
    public int lastOffset;
    public boolean leftRightMode;
    public View overlayView;
    public long lastActionTime;
    public boolean stateChanged;
    public Runnable hideTask;
    public String fromSource;
    public Runnable refreshTask;

    /**
     * Marks loading placeholders of the given chapter as failed and hides the danmu view for each
     * one it changes; the check on isLoadFailed keeps a page from being failed twice.
     */
    private void removeOldPages(int chapter) {
        ViewGroup pageContainer = getReadView();
        if (pageContainer != null) {
            final int count = pageContainer.getChildCount();
            if (count > 0) {
                for (int i = count - 1; i >= 0; i--) {
                    // Every child of the page group is cast to CartoonPageView, and its
                    // R.id.tag_key tag to a paint page.
                    CartoonPageView cartoonPageView = (CartoonPageView) pageContainer.getChildAt(i);
                    if (CartoonUtil.isLoadingPage((CartoonPaintHead.CartoonPaintPage) cartoonPageView.getTag(R.id.tag_key))) {
                        if (cartoonPageView.getChapterId() == chapter && !cartoonPageView.isLoadFailed()) {
                            cartoonPageView.showLoadFailed();
                            hideDanmuView(0);
                        }
                    }
                }
            } else {
                // An empty page group means no pages were laid out yet, so the single standalone
                // pageView shows the failure, whatever chapter was asked for.
                if (!pageView.isLoadFailed()) {
                    pageView.showLoadFailed();
                    hideDanmuView(0);
                }
            }
        } else {
            // With no page group at all, the failure is shown only while no chapter head has been
            // cached.
            if (paintHeads != null && paintHeads.size() < 1) {
                if (!pageView.isLoadFailed()) {
                    pageView.showLoadFailed();
                    hideDanmuView(0);
                }
            }
        }
    }

    /**
     * Flips the danmu flag and then pushes the new value to the read config, the bottom menu, the
     * danmu controller and the info view; the read window's checkbox is updated only while that window is shown.
     */
    private void toggleDanmu() {
        danmuOpen = !danmuOpen;
        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(danmuOpen);
        bottomMenu.setDanmuEnabled(danmuOpen);
        danmuController.setEnabled(danmuOpen);
        danmuInfoView.setHidden(!danmuOpen);
        if (cartoonReadWindow != null && cartoonReadWindow.isShown()) {
            cartoonReadWindow.setCartoonDanmuCheck(danmuOpen);
        }
        APP.showToast(danmuOpen ? R.string.menu_setting_cartoon_danmu_open:R.string.menu_setting_cartoon_danmu_close);
    }

    /**
     * The "tg" value is recorded before the change and so describes the requested state: "1" when
     * protect-eyes is currently off.
     */
    private void toggleProtectEyes(WindowPdfReadMore readMore) {
        ArrayMap<String, String> eventValues = new ArrayMap<String, String>();
        eventValues.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
        eventValues.put("bid", bookController.getBookId());
        BEvent.event("eyeProtec_open", eventValues);
        Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        // The config is read again after the change call, so this branch follows whatever state
        // that call left behind.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            TaskMgr.getInstance().addFeatureTask(4);
            readMore.switchProtectEyesStatus(true);
        } else {
            readMore.switchProtectEyesStatus(false);
        }
    }

    /**
     * The flag is flipped first because every later step, including the night animation and the
     * window's check mark, reads the new value.
     */
    private void toggleNightMode() {
        nightMode = !nightMode;
        configChanger.enableNightMode(nightMode,false);
        /*设置阅读界面白天、黑夜模式*/
        if (cartoonReadWindow != null) {
            cartoonReadWindow.refreshWhenNightChanged();
        }
        TaskMgr.getInstance().addFeatureTask(9);
        nightShadowLayout.startNightAnim(nightMode);
        if (cartoonReadWindow != null) {
            cartoonReadWindow.setNightCheck(nightMode);
        }
        setBrightnessToConfig();
        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("bar", "mutil");
        eventMap.put("page_type", "reading");
        eventMap.put("cli_res_type", "switch_day_and_night");
        // The event's mode comes from the config after enableNightMode, so it reports the mode
        // just switched to.
        eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        eventMap.put("book_type", "cartoon");
        BEvent.clickEvent(eventMap, true, null);
    }

    //动作栏菜单逻辑
    private void showBottomMenu() {
        // The click report needs the book item's name and id, so it is skipped when either the
        // controller or its item is missing.
        if (bookController != null && bookController.getBookItem() != null) {
            stat.EventTracker.onEvent("reading", bookController.getBookItem().mName, "" + bookController.getBookItem().mBookID, "set_up",
                    "\u8bbe\u7f6e", "button_bar", "\u5e95\u90e8\u6309\u94ae\u680f", null);
        }
        final WindowPdfReadMore readMore = new WindowPdfReadMore(this);
        baseWindow = readMore;
        readMore.isImmersive = isEnableImmersive();

        readMore.setOnMenuOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each menu button carries a String tag naming its action; tags not listed below
                // do nothing.
                String type = (String) view.getTag();
                if ("PROTECT_EYES".equals(type)) {
                    ActivityCartoon.callToggleProtectEyes(ActivityCartoon.this, readMore);
                } else if ("LEFT_RIGHT".equals(type)) {
                    // LEFT_RIGHT and UP_DOWN mirror each other: orientation flag true with screen
                    // state 0 versus false with state 1, then the layout is rebuilt and the menu's
                    // read-mode switch updated.
                    ActivityCartoon.applyOrientation(ActivityCartoon.this, true);
                    ActivityCartoon.setScreenState(ActivityCartoon.this, 0);
                    ActivityCartoon.refreshLayout2(ActivityCartoon.this);
                    readMore.setReadModeByPage(true, ActivityCartoon.applyPageFlag(ActivityCartoon.this, true));
                } else if ("UP_DOWN".equals(type)) {
                    ActivityCartoon.applyOrientation(ActivityCartoon.this, false);
                    ActivityCartoon.setScreenState(ActivityCartoon.this, 1);
                    ActivityCartoon.refreshLayout2(ActivityCartoon.this);
                    readMore.setReadModeByPage(false, ActivityCartoon.applyPageFlag(ActivityCartoon.this, false));
                } else if ("ADJUST_SCREEN_LL".equals(type)) {
                    ActivityCartoon.resetPageState(ActivityCartoon.this);
                    ActivityCartoon.getDialogWindowControl(ActivityCartoon.this).dissmiss(readMore.getId());
                } else if ("SETTING".equals(type)) {
                    ActivityCartoon.refreshPageState(ActivityCartoon.this);
                    ActivityCartoon.getCartoonWindowControl(ActivityCartoon.this).dissmiss(readMore.getId());
                }
            }
        });
        // Only PROTECT_EYES reacts to a long press, closing the menu and opening the protect-eyes
        // settings with a slide-in animation.
        readMore.setOnMenuLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                String type = (String) v.getTag();
                if ("PROTECT_EYES".equals(type)) {
                    ActivityCartoon.getWindowControl(ActivityCartoon.this).dissmiss(readMore.getId());
                    APP.startActivity(new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class));
                    Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        setupBrightnessWindow(readMore.getWindowReadBright());
        // On close the brightness event is sent only when the switching flag was set, and the flag
        // is cleared so it is sent once per change.
        readMore.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int closeType) {
                if (ActivityCartoon.isSwitching(ActivityCartoon.this)) {
                    ActivityCartoon.setSwitching(ActivityCartoon.this, false);
                    Map<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    eventMap.put("book_type", "cartoon");
                    BEvent.clickEvent(eventMap, true, null);
                }
                // Clearing the current window comes before the system bar work, which hides the
                // status bar only when the config disables it; the navigation bar is always
                // closed.
                ActivityCartoon.setCurrentWindow(ActivityCartoon.this, null);
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(ActivityCartoon.getTintManager(ActivityCartoon.this), false);
                    ActivityCartoon.this.hideSystemStatusBar();
                }
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }

            @Override
            public void onOpened(int showType) {
                if (ActivityCartoon.getBookController(ActivityCartoon.this) != null
                        && ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem() != null)
                    stat.ReadingStat.reportMenuShow(ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName,
                            "" + ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID, "1");
            }
        });

        // The menu is asked to refresh only when the app is not in portrait.
        readMore.setNeedRefresh(!APP.isScreenPortrait);
        mControl.show(900000001, readMore);
        // Light, screen-adjust and read-mode state are applied to the menu only after it has been
        // shown.
        readMore.getWindowReadBright().showPDFSystemLight();
        readMore.switchAdjustScreenStatus(isScreenPortrait());
        // The same isPageMode test picks pager or list in refreshNetworkPages, so the menu's mode
        // switch matches the view in use.
        boolean isLeftRight = CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait());
        readMore.setReadModeByPage(isLeftRight, checkScreenFlag(isLeftRight));
    }

    /**
     * 去往举报页
     */
    private void showReport() {
        // Opens the report page with the book id, name and current page; without a current page
        // the book item's name is used and chapter name and page are empty.
        if (!(bookController == null)) {
            // currentPage is read again before each field and every use is null-checked, so a
            // missing page never throws here.
            CartoonPaintHead.CartoonPaintPage paintPage = currentPage;
            CartoonPaintHead paintHead = null;
            String bookName;
            if (paintPage != null) {
                paintHead = paintPage.paintHead;
            }
            if (paintHead != null) {
                bookName = paintHead.mBookName;
            } else {
                bookName = bookController.getBookItem().mName;
            }
            paintPage = currentPage;
            String chapName;
            paintHead = null;
            if (paintPage != null) {
                paintHead = paintPage.paintHead;
            }
            if (paintHead != null) {
                chapName = paintHead.mChapName;
            } else {
                chapName = "";
            }
            paintPage = currentPage;
            String page;
            if (paintPage != null) {
                page = String.valueOf(paintPage.pageIndex);
            } else {
                page = "";
            }
            Map<String, String> eventValues = new HashMap<>();
            eventValues.put("bid", bookController.getBookId());
            eventValues.put("bname", bookName);
            eventValues.put("btype", "2");
            eventValues.put("cid", paintHead != null ? String.valueOf(paintHead.mChapID) : "");
            eventValues.put("cname", chapName);
            eventValues.put("page", page);
            Bundle bundle = new Bundle();
            bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
            // The report parameters travel as a sorted parameter string in postData, next to the
            // report URL, and newActivity asks for a separate activity.
            bundle.putString("postData", Util.getSortedParamStr(eventValues));
            bundle.putBoolean("newActivity", true);
            EventMapData mapData = new EventMapData();
            mapData.page_type = "reading";
            mapData.page_name = bookName;
            mapData.page_key = bookController.getBookId();
            mapData.cli_res_type = "report";
            mapData.cli_res_name = "\u4e3e\u62a5";
            mapData.block_id = "window";
            mapData.block_pos = "\u67e5\u770b\u66f4\u591a\u5f39\u7a97";
            Util.clickEvent(mapData);
            ActivityNavigator.startFragment(this, URL.URL_BOOK_REPORT, bundle);
        }
    }

    /**
     * Static accessor that hands out the activity's window control.
     */
    public static WindowControl getControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    /**
     * 刷新未缓存状态的网络页
     */
    private void refreshNetworkPages() {
        int networkEnv = DeviceInfor.getNetTypeImmediately(getApplicationContext());
        bookKey = CartoonUtil.getCurrentKey();
        updateOfflineTip();
        if (networkEnv == 3) {
            ViewGroup pageContainer = getReadView();
            boolean refresh = false;
            if (pageContainer != null) {
                final int count = pageContainer.getChildCount();
                if (count > 0) {
                    // The scan stops at the first non-loading page with no image, since one such
                    // page is enough to redraw everything.
                    for (int i = count - 1; i >= 0; i--) {
                        CartoonPageView cartoonPageView = (CartoonPageView) pageContainer.getChildAt(i);
                        if (!CartoonUtil.isLoadingPage((CartoonPaintHead.CartoonPaintPage) cartoonPageView.getTag(R.id.tag_key))) {
                            if (cartoonPageView.getBitmap() == null) {
                                refresh = true;
                                break;
                            }
                        }
                    }

                }
            }
            // Page mode redraws through the pager adapter; scroll mode invalidates the list
            // adapter.
            if (refresh) {
                if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
                    pagerAdapter.notifyDataSetChanged();
                }else {
                    listAdapter.notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * 章节下载或者加载结束后的回调逻辑
     */
    private void onChapterResult(CartoonHeadResult result) {
        PagerDataSource chapterAdapter;
        CartoonPaintHead response = result == null ? null : result.mHead;
        if (response != null && response.mPages != null && response.mPages.size() > 0) {
            chapterAdapter = getCurrentAdapter();
            // First-load setup runs while no adapter exists or it is still empty.
            if (chapterAdapter == null || chapterAdapter.getSize() == 0) {
                lastOffset = response.mOpenType;
                displayMode = response.isCartoonLine() ? 0 : response.mReadType;
                boolean portrait = CartoonHelper.isPortraitMode(displayMode);
                updateScreenOrientation(portrait);
                // A saved layout is looked up by book id and orientation; when found, and
                // lastOffset still equals the result's open type, it supplies open type, cartoon
                // type and display mode. Example: open type 2 and no saved layout gives lastOffset
                // 2 and cartoonType 2; a layout of openType 1, cartoonType 3, displayMode 1 gives
                // those three values.
                CartoonLayoutResult layoutResult = CartoonLayoutManager.getInstance().getLayout(response.mBookId, portrait);
                if (layoutResult != null) {
                    if (lastOffset != response.mOpenType) {
                        lastOffset = cartoonType = response.mOpenType;
                    } else {
                        lastOffset = layoutResult.openType;
                        cartoonType = layoutResult.cartoonType;
                        displayMode = layoutResult.displayMode;
                    }
                } else {
                    cartoonType = lastOffset;
                }
                updateContentView(CartoonHelper.getViewType(displayMode, cartoonType, isScreenPortrait()));
                // If the saved layout carried cartoonType -1, the open type is used instead.
                cartoonType = cartoonType == -1 ? lastOffset : cartoonType;
                reportScreenRotation();
                // Fetched again because updateContentView may have switched between pager and list
                // adapters.
                chapterAdapter = getCurrentAdapter();
            }
            if (response.isCartoonLine()) {
                listView.setDividerHeight(0);
            }
            // The standalone pageView only serves as a loading or failure placeholder, so it is
            // hidden once real pages exist.
            if (pageView.getVisibility() != View.GONE) {
                pageView.setVisibility(View.GONE);
            }
            List<CartoonPaintHead.CartoonPaintPage> pages = response.mPages;
            // The head is cached even when its pages are not merged, for example for a
            // non-adjacent chapter.
            paintHeads.put(response.mChapID, response);
            // With no adapter the pages cannot be shown, so the header's chapter is marked failed.
            if (chapterAdapter == null) {
                if (result != null && result.mHeader != null)
                    removeOldPages(result.mHeader.chapterId);
            } else {
                final int size = chapterAdapter.getSize();
                int status = 0;
                int chapterIndex;
                int sectionIndex = 1;
                int insertIndex;
                // Empty adapter: the pages go in and the saved chapter and page are located for
                // progress and page info. insertIndex becomes 0 when the chapter is chapter 1 and
                // 1 otherwise, and status ends as 2. Example: chapter 5 first gives insertIndex 1.
                if (size == 0) {
                    chapterAdapter.resetData();
                    if (response.mChapID == 1) {
                        chapterAdapter.removeHeadPlaceholder();
                        firstChapterReached = true;
                    } else {
                        status = 1;
                    }
                    chapterAdapter.prependData(pages);
                    chapterIndex = bookController.getReadChapterIndex();
                    sectionIndex = bookController.getReadPageIndex();
                    CartoonPaintHead.CartoonPaintPage page = chapterAdapter.get(chapterAdapter.indexOfChapter(chapterIndex, sectionIndex));
                    updateReadProgress(page);
                    showPageInfo(page);
                    insertIndex = status;
                    status = 2;
                } else if (chapterAdapter.getFirstChapterId() == response.mChapID + 1) {
                    chapterAdapter.prependData(pages);
                    if (flagLoaded && CartoonUtil.isFeeType(result.mFeeType)) {
                        chapterIndex = response.mChapID;
                        insertIndex = pages.size();
                        status = 1;
                    } else {
                        chapterIndex = bookController.getReadChapterIndex();
                        sectionIndex = bookController.getReadPageIndex();
                        insertIndex = pages.size();
                        status = 2;
                    }
                } else if (chapterAdapter.getLastChapterId() + 1 == response.mChapID) {
                    chapterAdapter.appendData(pages);
                    if (flagLoaded && CartoonUtil.isFeeType(result.mFeeType)) {
                        chapterIndex = response.mChapID;
                        insertIndex = pages.size();
                        status = 1;
                    } else {
                        status = 3;
                        chapterIndex = bookController.getReadChapterIndex();
                        sectionIndex = bookController.getReadPageIndex();
                        insertIndex = pages.size();
                    }
                } else {
                    // loaded chapter is not adjacent to the current ones
                    chapterIndex = 0;
                    insertIndex = 0;
                    sectionIndex = 0;
                }
                // Status reaching refreshAfterChange is 2 for a first load or prepend, 3 for an
                // append, 1 for the flagLoaded fee case and 0 for a non-adjacent chapter.
                refreshAfterChange(status, chapterIndex, sectionIndex, insertIndex);
            }
        } else {
            if (result != null && result.mHeader != null)
                removeOldPages(result.mHeader.chapterId);
        }
        // The offline tip is refreshed after every result, whether it succeeded or failed.
        updateOfflineTip();
    }

    /*
     * Builds and drives the cartoon reader's pop-up reading menu, and routes each of its buttons to
     * downloads, shelf, notification, navigation, web and analytics actions. A single toggleReadMenu
     * call either dismisses the open menu or builds a fresh WindowCartoonRead, wires its listeners and
     * posts the actual show. The listeners reach back into the activity through static accessors such
     * as getBookController, so each click reads current book state rather than state captured at build
     * time. The close listener clears the stored window reference, so the next toggle always builds a
     * new window.
     */
    /*
     * The reader activity reuses the download behavior of its base class and receives cartoon action
     * and sale callbacks; most state lives in public fields that the static accessors used by the menu
     * listeners read and write.
     */

    public RelativeLayout mContainer;
    public CartoonActionHandler mActionHandler;
    public int mCurrentPosition;
    public boolean mIsHorizontalScrolling;
    public CartoonPaintHead.Listener mPaintHeadListener;
    public boolean mAddedToShelf;
    public boolean mIsFirstLoad;
    public boolean mIsResumed;
    public CartoonReadHelper mReadHelper;
    public CartoonHelper mCartoonHelper;
    public boolean mPlayExposed;
    public CartoonFeature.Listener mFeatureListener;
    public CartoonFeature.Callback mFeatureCallback;
    public CartoonExtension mExtension;
    /**
     * Starts true, so bullet comments are shown until something turns them off.
     */
    public boolean mShowDanmu = true;
    public boolean mIsLoaded = false;
    public boolean mIsDestroyed = false;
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
        cartoonReadWindow = new WindowCartoonRead(this, bookController == null ? "" : bookController.getBookId(), bookController != null && bookController.isGiftBoxOpen());
        cartoonReadWindow.setNeedAdjustPadding(layoutMode == 2);
        cartoonReadWindow.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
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
            SystemBarUtil.setSystemBarEnabled(systemBarManager, true);
            showSystemStatusBar();
            // Outside multi-window mode the bar is padded by the fixed menu head height; in
            // multi-window mode setReadBarPadding works out the padding instead.
            if (!APP.isInMultiWindowMode) {
                cartoonReadWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            } else {
                updateBarPadding(cartoonReadWindow);
            }
        }
        // The night state is read fresh from the config on every open, so the night check in the
        // menu matches the current setting even if it changed since the last open.
        nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        // Registers feature task 9 each time the menu is actually built, not when the toggle only
        // closes it.
        TaskMgr.getInstance().addFeatureTask(9);
        cartoonReadWindow.isImmersive = isEnableImmersive();
        cartoonReadWindow.setCol(4);
        cartoonReadWindow.setMenus(IMenu.initCartoonReadMenu());
        cartoonReadWindow.setNightCheck(nightMode);
        cartoonReadWindow.setListenerWindowStatus(new ListenerWindowStatus() {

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
        cartoonReadWindow.setListenerMenuBar(new ListenerMenuBar() {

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
                    // Puts the comic on the shelf, sets the locked flag, shows the add-to-shelf
                    // toast and reports the click with reading page type, book id as page key and
                    // fn_join_bookshelf as result type.
                    case 18:
                        ActivityCartoon.getBookController(ActivityCartoon.this).addToBookshelf();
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
                        final Bitmap bitmap = getCurrentPageBitmap();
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
                            stat.EventTracker.onEvent("reading", ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID + "", "mark", "\u4e66\u7b7e", "window", "\u67e5\u770b\u66f4\u591a\u5f39\u7a97", params2);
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
                            stat.EventTracker.onEvent("reading", ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID + "", "mark", "\u4e66\u7b7e", "window", "\u67e5\u770b\u66f4\u591a\u5f39\u7a97", params2);
                        }
                    }
                    break;
                    // Resets this book's recent count to 0 under the key circle_recent_count
                    // followed by the book id, before the page opens.
                    case 8: {
                        if (ActivityCartoon.getBookController(ActivityCartoon.this) != null) {
                            SPHelper.getInstance().setInt("circle_recent_count" + ActivityCartoon.getBookController(ActivityCartoon.this).getBookId(), 0);
                            if (ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem() != null) {
                                stat.EventTracker.onEvent("reading", ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookItem().mBookID + "", "circle", "\u4e66\u5708", "window", "\u67e5\u770b\u66f4\u591a\u5f39\u7a97", null);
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
                                WebLauncher.openWebPage(ActivityCartoon.this, book_bbs_url, false);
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
                        WebLauncher.openWebPage(ActivityCartoon.this, rewardUrl, false);
                        break;
                    }
                    default:
                        break;
                }
            }

        });
        cartoonReadWindow.setIWindowMenu(new IWindowMenu() {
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
                            cartoon.clickEvent("reading", ActivityCartoon.getBookController(cartoon).getBookItem().mName, ActivityCartoon.getBookController(ActivityCartoon.this).getBookId(), "danmaku_set", params2);
                        }
                        toggleDanmu();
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
        initReadWindow(cartoonReadWindow);
        cartoonReadWindow.setAudioShowClickListener(new PlayTrendsView.IEventListener() {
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
        }, cartoonReadWindow.isImmersive ? 100 : 0);

        // The gift guide check is posted 200 ms after the menu starts, on the root layout, so it
        // runs after the window has had its chance to show.
        nightShadowLayout.postDelayed(new Runnable() {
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

    /*
     * Shows a cartoon book as either a horizontal pager or a vertical list, both filled from the same
     * chapter data. updateContentView switches between the two and carries the reading position across
     * with indexOfChapter. bookController holds the read chapter and page indices, and layout
     * switching, page restoring, offline tips and the DRM dialog all read them. Dialog callbacks
     * report the user's choice through BEvent and then change network permission or reload a chapter.
     * Public static accessors hand fields and instance methods to other classes, so much of this state
     * is shared and changed from outside.
     */
    /*
     * Implements CartoonActionCallback and CartoonSaleView.SaleListener, so chapter and sale events
     * arrive here; fields are public so the static helpers and anonymous listeners can reach them.
     */

    /**
     * Set by locateCurrentPage to the visible child whose page index matches chapterInfo.pageIndex
     * after a vertical scroll settles.
     */
    public CartoonPageView pageView2;
    public boolean isPaused;
    /**
     * True only when DRM status 3 reduced the dialog to one button; reset to false each time the
     * DRM dialog is built.
     */
    public boolean drmSingleButton;
    public ReadTask.Callback readTaskCallback;
    public boolean orientationLocked;
    public ReadTask.State readTaskState;
    public long openTime;
    public boolean isRestored;
    public Runnable pendingRunnable;
    public ReadController.Listener readListener;
    public boolean pageDirty;
    /**
     * Once true, showDrmErrorDialog ignores every later DRM message; the shown code never sets it
     * back to false.
     */
    public boolean drmDialogHandled = false;
    public boolean drmDialogShown = false;
    public boolean isFirstResume = true;

    /**
     * The CheckBox flips its own selected state and stores the inverse as the alert setting, so a
     * selected box turns future alerts off. The footer listener maps the pressed choice to the
     * network permission and reports it.
     */
    private void showNetAlertDialog() {
        ViewGroup group = (ViewGroup) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.cartoon_window_net_alert, null);
        Util.applyAlertDialogCenterMargin(group);
        ((TextView) group.findViewById(R.id.delete_source_show)).setText(R.string.chapter_net_not_remind);
        ((CheckBox) group.findViewById(R.id.delete_source_checkbox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection is toggled by hand instead of read from the checked state, and
                // setNetAlertEnabled gets the opposite value.
                view.setSelected(!view.isSelected());
                CartoonHelper.setNetAlertEnabled(!view.isSelected());
            }
        });
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object event) {
                // Every button keeps the reading toolbar visible for another 5000 ms.
                getToolbarController(ActivityCartoon.this).delayHide(5000L);
                String setValue = "2";
                // Choice 1 disallows network, reports set=2, asks for page mode 8 and returns
                // early, so the shared report below is not sent twice.
                if (which == 1) {
                    getBookController(ActivityCartoon.this).netConfig.setNetAllowed(false);
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("set", "2");
                    BEvent.event("readTip_click", map);
                    callSetPage(ActivityCartoon.this, 8);
                    return;
                }
                // Only which == 11 allows network and calls callSetPage with 0; any value other
                // than 1 or 11 just disallows network. For example, which = 12 disables network
                // and reports set=2 through setValue.
                boolean allow = which == 11;
                if (allow) {
                    getBookController(ActivityCartoon.this).netConfig.setNetAllowed(true);
                    callSetPage(ActivityCartoon.this, 0);
                } else {
                    getBookController(ActivityCartoon.this).netConfig.setNetAllowed(false);
                }
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", allow ? "1" : setValue);
                BEvent.event("readTip_click", map);
            }
        });
        // Empty title; the button labels come from R.array.cartoon_net_alert.
        getAlertDialogController().showDialog(this, group, "", R.array.cartoon_net_alert, true, false);
    }

    public static WindowControl getWindowControl3(ActivityCartoon activityCartoon) {
        return activityCartoon.mControl;
    }

    /**
     * Views are looked up and wired on the first call only. The adapter that currently backs the
     * visible mode supplies the data and position for the mode being switched to.
     */
    private void updateContentView(int visibility) {
        if (viewPager == null) {
            viewPager = (CartoonViewPager) findViewById(R.id.cartoon_content_vp);
            viewPager.setOverScrollListener(edgeListener);
        }

        if (listView == null) {
            listView = (CartoonListView) findViewById(R.id.cartoon_content_lv);
            listView.setOverScrollListener(edgeListener);

            // Marks the toolbar touch hold on release, cancel or pointer up, and clears it when a
            // second finger goes down; returning false leaves scrolling to the list.
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    // 手指松开
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_POINTER_UP) {
                        getToolbarController(ActivityCartoon.this).setTouchHold(true);
                        // 多指按下
                    } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                        getToolbarController(ActivityCartoon.this).setTouchHold(false);
                    }
                    return false;
                }
            });
        }
        // Chosen before visibilities change below, so it names the old source. When the pager is
        // not visible this is listAdapter, which is null on the first list setup, giving position
        // 0 and null data.
        PagerDataSource controller = (viewPager != null && viewPager.getVisibility() == View.VISIBLE)
                ? pagerAdapter : listAdapter;

        switch (visibility) {
            // 左右翻页
            case 1:
            case 4: {
                // Uses the book's read chapter and page index, so switching from list to pager
                // keeps the same page, e.g. chapter 3 page 5 maps to that page's index in the
                // shared data.
                int position = controller == null ? 0
                        : controller.indexOfChapter(bookController.getReadChapterIndex(), bookController.getReadPageIndex());

                listView.setVisibility(View.GONE);
                // The hidden list no longer reports scrolls once the pager takes over.
                listView.setOnScrollListener(null);
                viewPager.setVisibility(View.VISIBLE);
                bottomMenu.attachView(viewPager);

                if (pagerAdapter == null) {
                    pagerAdapter = new CartoonPagerAdaper(getApplicationContext(), bookController, reloadListener);
                    pagerAdapter.setObservable(pageObservable);
                    viewPager.setAdapter(pagerAdapter);
                }

                // A new listener replaces any earlier one on every switch.
                viewPager.setOnPageChangeListener(new PageChangeListener());
                // Data is set and the adapter notified before setCurrentItem, so the target
                // position exists; false jumps without animation.
                pagerAdapter.setData(controller == null ? null : controller.getData());
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position, false);

                bottomMenu.attachView(viewPager);
            }
            break;
            // 上下滚动
            case 2:
            case 8: {
                int position = controller == null ? 0
                        : controller.indexOfChapter(bookController.getReadChapterIndex(), bookController.getReadPageIndex());
                viewPager.setVisibility(View.GONE);
                // The hidden pager stops reporting page changes while the list is active.
                viewPager.setOnPageChangeListener(null);
                listView.setVisibility(View.VISIBLE);
                bottomMenu.attachView(listView);

                if (listAdapter == null) {
                    listAdapter = new CartoonDownloadManager(getApplicationContext(), bookController, reloadListener);
                    listAdapter.setObservable(pageObservable);
                    listView.setAdapter(listAdapter);
                }

                listView.setOnScrollListener(new ListScrollListener());
                // The list receives the same data the previous mode used, then jumps to the
                // carried-over position.
                listAdapter.setData(controller == null ? null : controller.getData());
                listAdapter.notifyDataSetChanged();
                listView.setSelection(position);
                // Posted so the toolbar is attached again after the list has laid out the selected
                // rows; it reads the toolbar and list through the static accessors.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        CartoonToolbarController toolbarController = getToolbarController(ActivityCartoon.this);
                        CartoonListView listView = getListView(ActivityCartoon.this);
                        toolbarController.attachView(listView);
                    }
                });
            }
            break;
        }
    }

    /**
     * With splitPage true, which handles the end of a page flip, the current view comes from the
     * pager adapter or the list's child at the first visible position. Otherwise the children are
     * scanned from last to first. Each child's page info is shown, children that are not ready are
     * skipped, and the first child whose page index equals chapterInfo.pageIndex is bound and
     * used.
     */
    private void locateCurrentPage(boolean splitPage) {
        ViewGroup group = getReadView();
        // No page group falls back to the single pageView.
        if (group == null) {
            setCurrentPageView(pageView);
            return;
        }

        if (splitPage) {
            // 翻页滑动动作结束
            if (group instanceof CartoonViewPager) {
                setCurrentPageView(pagerAdapter.getCurrentView());
            } else if (group instanceof CartoonListView) {
                setCurrentPageView((CartoonPageView) listView.getChildAt(0));
            }
        } else {
            // 上下滚动动作结束
            int childCount = group.getChildCount();
            // The pager's page shown may be the marker page of the chapter ordered, which has no
            // image: it takes that chapter's sale view.
            if (group instanceof CartoonViewPager) {
                setCurrentPageView(pagerAdapter.getCurrentView());
            }

            if (childCount > 0) {
                // Walks from the bottom-most child upward and stops at the first match, so
                // showPageInfo runs for every child visited up to that point.
                for (int index = childCount - 1; index >= 0; index--) {
                    CartoonPageView pageView = (CartoonPageView) group.getChildAt(index);
                    CartoonPaintPage tag = (CartoonPaintPage) pageView.getTag(R.id.tag_key);
                    showPageInfo(tag);

                    // Children whose tagged paint page fails CartoonUtil.isPageReady are passed
                    // over without binding.
                    if (splitPage || !CartoonUtil.isPageReady(tag)) {
                        continue;
                    }

                    if (pageView.getPageIndex() == chapterInfo.pageIndex) {
                        pageView.bind(bookController, chapterInfo, this);
                        // Orientation for the activity and the page view both come from whether
                        // the chapter data is a left-right chapter.
                        hideDanmuView(View.GONE);

                        boolean leftRight = CartoonHelper.isLeftRightChapter(chapterInfo.chapterData);
                        applyOrientation(leftRight);
                        pageView.setLeftRight(leftRight);
                        this.pageView2 = pageView;
                        break;
                    }
                }
            } else {
                // An empty group also falls back to pageView.
                setCurrentPageView(pageView);
            }
        }
    }

    /**
     * unregisterReceiver throws on Android if the receiver is not registered; that is logged, and
     * receiver is cleared only on success.
     */
    private void unregisterBroadcast() {
        try {
            unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void removeScheduledMessage() {
        // Removes only pending messages with what = 451 from the activity handler; other messages
        // stay queued.
        getHandler().removeMessages(451);
    }

    /**
     * Uses the offline tip when a paint file exists for this book id and read chapter index;
     * otherwise bookKey is shown as the tip.
     */
    private void updateOfflineTip() {
        if (bookController == null) {
            return;
        }
        if (FILE.isExist(PATH.getPaintPath(String.valueOf(bookController.getBookId()), String.valueOf(bookController.getReadChapterIndex())))) {
            infoView.showTip(APP.getString(R.string.chapter_read_offline));
        } else {
            if (StringUtil.isEmpty(bookKey)) {
                // 防空
                bookKey = "";
            }

            if (infoView != null) {
                infoView.showTip(bookKey);
            }
        }
    }

    /**
     * Writes and saves the book info only when the value differs, so repeated calls with the same
     * status cost no save.
     */
    private void setAutoOrder(int autoStatus) {
        if (bookController.getBookItem().mAutoOrder != autoStatus) {
            bookController.getBookItem().mAutoOrder = autoStatus;
            CartoonUtil.saveBookInfo(bookController.getBookItem());
        }
    }

    private void updateDanmuPosition(CartoonPaintPage paintPage) {
        if (paintPage == null || paintPage.paintHead == null) {
            return;
        }
        // A negative page index is clamped, e.g. -1 becomes 0.
        danmuInfoView.setDanmuPosition(Math.max(paintPage.pageIndex, 0));
    }

    private void updateReadProgress(CartoonPaintPage paint) {
        // Updates run only while mControl reports window 900000000 as showing and a read window
        // and painted page exist.
        if (!mControl.isShowing(900000000)
                || paint == null || paint.paintHead == null
                || null == cartoonReadWindow) {
            return;
        }
        cartoonReadWindow.setRemindVisible(View.VISIBLE);
        // Passes the page count, 1 and the current page number, then the same pair as a
        // percentage, e.g. page 3 of 20.
        cartoonReadWindow.setProgressParam(paint.paintHead.getPageSize(), 1, paint.pageIndex);
        cartoonReadWindow.setChapName(paint.paintHead.mChapName);
        cartoonReadWindow.setPagePercent(paint.pageIndex, paint.paintHead.getPageSize());

    }

    /**
     * getWindowControl3, getReadWindowControl, getPayWindowControl, getCartoonWindowControl and
     * getDialogWindowControl all return the same mControl instance.
     */
    public static WindowControl getReadWindowControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    public static WindowControl getPayWindowControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    public static GuideUI getGuideUI(ActivityCartoon activity) {
        return activity.guideUi;
    }

    public static void callApplyPageTurnMode(ActivityCartoon activity, boolean z) {
        activity.applyPageTurnMode(z);
    }

    public static void callToggleProtectEyes(ActivityCartoon activity, WindowPdfReadMore more) {
        activity.toggleProtectEyes(more);
    }

    /**
     * Sends nothing without a book; the book id is turned into a string by concatenation.
     */
    private void reportPayPage(String payStyle, String downloadStyle) {
        if (bookController == null) return;
        PageReporter.report("cartoon_pay", "漫画付费页", "" + bookController.getBookId(), payStyle, downloadStyle);
    }

    /**
     * Returns the given ui so a caller can assign and use it in one expression.
     */
    public static GuideUI setGuideUI(ActivityCartoon activity, GuideUI ui) {
        activity.guideUi = ui;
        return ui;
    }

    public static WindowControl getCartoonWindowControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    /**
     * Any missing link (book, heads, chapter head or page) returns without touching pageView.
     */
    private void restoreCurrentPage() {
        if (bookController == null || paintHeads == null) return;
        CartoonPaintHead paint = paintHeads.get(bookController.getReadChapterIndex());
        if (paint == null) return;

        // The read page index is treated as one-based, e.g. read page 1 fetches getPage(0).
        CartoonPaintPage paintPage = paint.getPage(bookController.getReadPageIndex() - 1);
        if (paintPage == null) return;

        pageView.setTag(R.id.tag_key, paintPage);
        pageView.refreshPage();
    }

    public static WindowControl getDialogWindowControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    public static boolean applyPageFlag(ActivityCartoon activity, boolean isLoading) {
        // Hands the loading flag to checkScreenFlag and returns its result.
        return activity.checkScreenFlag(isLoading);
    }

    public static void resetPageState(ActivityCartoon activity) {
        // Delegates straight to toggleOrientation.
        activity.toggleOrientation();
    }

    /**
     * Ignored while finishing, after a DRM dialog was already handled, or when message.arg1 is not
     * the book's current chapter id. The handled flag is set before any dialog appears, so only
     * the first matching message gets through.
     */
    private void showDrmErrorDialog(Message message) {
        if (isFinishing()) {
            return;
        }
        if (drmDialogHandled) {
            return;
        }
        final int chapterId = message.arg1;
        CartoonBook book = bookController;
        if (book.chapterIndex != chapterId) {
            return;
        }
        drmDialogHandled = true;
        // When BookChecker says to skip the dialog, the chapter is registered and downloaded with
        // mode 11 straight away.
        if (BookChecker.shouldSkipDrmDialog(book.getBookItem().mBookID)) {
            DrmChapterRegistry.getInstance().chapterIds.add(chapterId);
            downloadPaint(chapterId, 11);
            return;
        }
        Object obj = message.obj;
        String neutralText = "";
        String errorText;
        if (obj != null) {
            errorText = obj.toString();
        } else {
            errorText = "";
        }
        // A null or blank message text falls back to the default invalid-user string.
        String content = StringUtil.isBlank(errorText) ? getString(R.string.tip_openbook_fail_drm_usr_invalid) : errorText;
        final int resId = message.arg2;
        int drmStatus;
        // The status comes from KEY_DRM_STATUS, or is 0 without a bundle, and is copied to a final
        // for the listener.
        if (message.getData() == null) {
            drmStatus = 0;
        } else {
            drmStatus = message.getData().getInt("KEY_DRM_STATUS");
        }
        final int status = drmStatus;
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object event) {
                getToolbarController(ActivityCartoon.this).delayHide(5000L);
                // Choices 1 and 12 only clear the initialized flag. Choice 13 reports the VIP
                // click, marks the chapter loading and opens the SVIP page when status is 4, or
                // the VIP page otherwise, without reloading.
                if (which != 1 && which != 12) {
                    if (which == 13) {
                        Map<String, String> clickMap = new ArrayMap<>();
                        clickMap.put("page_type", "reading");
                        clickMap.put("page_key", getBookController(ActivityCartoon.this).getBookId());
                        clickMap.put("cli_res_type", "buy_vip");
                        clickMap.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(clickMap, true, null);
                        setLoadingChapter2(ActivityCartoon.this, true);
                        String url = 4 == status
                                ? Util.pinUrlParam(URL.appendURLParamNoSign(VipUrls.SVIP), "pk=svip&pca=reading")
                                : Util.pinUrlParam(URL.appendURLParamNoSign(VipUrls.VIP),
                                "pk=CLI_my_vip&pca=reading");
                        WebLauncher.openWebPage(ActivityCartoon.this, url, false);
                        return;
                    }
                    // Choice 11 with the menu hidden reports "buy" and reloads. Choice 11 with the
                    // menu visible reports "know" with resId, and any other value reports
                    // "cancel"; both clear the initialized flag before reloading. Every reload
                    // first registers the chapter in DrmChapterRegistry and uses mode 11.
                    boolean confirm = which == 11;
                    if (confirm && !isMenuVisible(ActivityCartoon.this)) {
                        Map<String, String> clickMap = new ArrayMap<>();
                        clickMap.put("page_type", "reading");
                        clickMap.put("page_key", getBookController(ActivityCartoon.this).getBookId());
                        clickMap.put("cli_res_type", "buy");
                        clickMap.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(clickMap, true, null);
                        DrmChapterRegistry.getInstance().chapterIds.add(chapterId);
                        callLoadPage(ActivityCartoon.this, chapterId, 11);
                    } else {
                        if (confirm && isMenuVisible(ActivityCartoon.this)) {
                            Map<String, String> clickMap = new ArrayMap<>();
                            clickMap.put("page_type", "reading");
                            clickMap.put("page_key", getBookController(ActivityCartoon.this).getBookId());
                            if (getBookController(ActivityCartoon.this).getBookItem() != null
                                    && !StringUtil.isBlank(getBookController(ActivityCartoon.this).getBookItem().mName)) {
                                clickMap.put("page_name", getBookController(ActivityCartoon.this).getBookItem().mName);
                            }
                            clickMap.put("cli_res_type", "know");
                            clickMap.put("cli_res_id", String.valueOf(resId));
                            clickMap.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(clickMap, true, null);
                        } else {
                            Map<String, String> clickMap = new ArrayMap<>();
                            clickMap.put("page_type", "reading");
                            clickMap.put("page_key", getBookController(ActivityCartoon.this).getBookId());
                            clickMap.put("cli_res_type", "cancel");
                            clickMap.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(clickMap, true, null);
                        }
                        setInitialized(ActivityCartoon.this, false);
                        DrmChapterRegistry.getInstance().chapterIds.add(chapterId);
                        callLoadPage(ActivityCartoon.this, chapterId, 11);
                    }
                    return;
                }
                setInitialized(ActivityCartoon.this, false);
            }
        });
        // Defaults are cancel and positive with no neutral button. Statuses 1 and 4 add different
        // neutral texts, and status 3 keeps only a single positive button with its own label.
        String negativeText = getString(R.string.btn_cancel);
        String positiveText = getString(R.string.drm_error_dialog_positive);
        drmSingleButton = false;
        if (1 == drmStatus) {
            neutralText = getString(R.string.drm_error_dialog_neutral);
        } else if (4 == drmStatus) {
            neutralText = getString(R.string.drm_error_dialog_neutral1);
        } else if (3 == drmStatus) {
            // 只保留一个按钮
            positiveText = getString(R.string.drm_error_dialog_single_btn);
            drmSingleButton = true;
            negativeText = "";
            neutralText = "";
        }
        // The exposure event is sent before showing; page_name is added only when the book item
        // has a non-blank name.
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", String.valueOf(bookController.getBookId()));
        if (bookController.getBookItem() != null && !StringUtil.isBlank(bookController.getBookItem().mName)) {
            map.put("page_name", String.valueOf(bookController.getBookItem().mName));
        }
        map.put("cli_res_type", "expose");
        map.put("cli_res_name", "drm\u5f39\u7a97");
        BEvent.showEvent(map, true, null);
        // Marked just before display; the dialog uses the ask title and the three texts chosen
        // above.
        drmDialogShown = true;
        getAlertDialogController().showDialog(this, content, getString(R.string.ask_tital), negativeText, neutralText, positiveText, true, false);
    }

    /*
     * Runs a comic reading screen on top of a download-aware base activity. It receives purchase and
     * download callbacks, and routes handler messages to chapter loading, paging, barrage and payment
     * flows. handleMessage is the hub: it updates shared fields such as chapterInfo, isLoading,
     * isFullscreen and flagLoaded, then hands work to the chapter controller bookController or the
     * toolbar helper bottomMenu. Purchase entry points check for a network first, then for login, then
     * act on the first link of the chapter's fee page. Leaving the reader always goes through finish,
     * which may ask about the bookshelf before exiting.
     */

    public CartoonEventListener actionListener;
    public boolean isLoaded;

    /**
     * Returns the value it was given, so a caller can set and test the flag in one expression.
     */
    public static boolean setAutoBuyPending(ActivityCartoon cartoon, boolean pending) {
        cartoon.isAutoBuyPending = pending;
        return pending;
    }

    public static CartoonToolbarController getToolbarController(ActivityCartoon cartoon) {
        return cartoon.bottomMenu;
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
                CartoonHelper.saveMode(portrait, this.displayMode, mode);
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
        this.bottomMenu.setPage(page);
        this.updateDanmuPosition(page);
        if(page == null || page.paintHead == null) {
            if(this.chapterInfo == null || TextUtils.isEmpty(this.chapterInfo.name)) {
                this.infoView.setTitle("");
                return;
            }

            String title = this.chapterInfo.name;
            this.infoView.setTitle(title);
            return;
        }

        // Example: chapter "Ep" on page index 2 of a 10-page chapter gives "Ep (2/10)".
        String title = page.paintHead.mChapName + " (" + page.pageIndex + "/" + page.paintHead.getPageSize() + ")";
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
            this.lastOffset = layout.openType;
            this.cartoonType = layout.cartoonType;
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
                if(links != null && !links.isEmpty()) {
                    // Only the first link is used. A type other than api_command or half_h5 does
                    // nothing.
                    CartoonChapterInfo.CartoonChapterPage.CartoonPageLink link = links.get(0);
                    if("api_command".equals(link.type)) {
                        if(this.bookController != null) {
                            // The order is placed in place. On success the book is marked
                            // purchased, book detail is flagged for refresh and the page view is
                            // redrawn.
                            this.bookController.requestOrder(link.url, new CartoonBook.OrderCallback() {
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
            CartoonUtil.openUrl(this, URL.appendURLParam(URL.URL_CARTOON_ORDER_CREATEBATCH + "&bid=" + this.bookController.getBookId() + "&cid=" + this.bookController.chapterIndex));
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
            this.cartoonReadWindow.changeDownloadNum(CartoonChapterManager.getInstance().getDownloadCount(this.bookController.getBookId()));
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
                CartoonToolbarController.onTouchStart();
                break;
            }
            case 1: 
            case 3: 
            case 4: {
                CartoonToolbarController.onTouchEnd();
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

                            ActivityCartoon.accessDoFinish(ActivityCartoon.this);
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

        this.doFinish();
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Collects up to three views despite the initial capacity of 2. It returns null rather
        // than an empty list, so callers must handle null.
        ArrayList<View> views = new ArrayList<>(2);
        if(this.cartoonReadWindow != null && this.cartoonReadWindow.getBottomView() != null) {
            views.add(this.cartoonReadWindow.getBottomView());
        }

        if(this.baseWindow != null && this.baseWindow.getBottomView() != null) {
            views.add(this.baseWindow.getBottomView());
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
                this.showDrmErrorDialog(message);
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
                this.onFirstChapter();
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
                this.onDanmuPublished();
                // falls through
            }
            case 920015: {
                this.updateDanmuPosition(this.bottomMenu.getPage());
                this.bottomMenu.show(this, this.nightShadowLayout, 1);
                break;
            }
            case 920027: {
                // Hides and dismisses the barrage helper, then logs a click event with the book
                // name and id as page name and key. Both are empty strings when there is no book
                // item.
                this.bottomMenu.setVisibility(8);
                this.bottomMenu.dismiss();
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
                this.bottomMenu.setVisibility(0);
                break;
            }
            case 920029: {
                this.bottomMenu.setPlaying(false);
                break;
            }
            case 920030: {
                this.bottomMenu.restart(0, true);
                break;
            }
            case 920031: {
                // The barrage helper is dismissed only when no dialog is showing.
                if(!this.isShowDialog()) {
                    this.bottomMenu.dismiss();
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

    /*
     * Runs a cartoon reading screen. onCreate reads cartoonId, paintId and pageId from the intent
     * extras, builds a CartoonBook, opens the cartoon, and starts book-info and chapter loading
     * through loadCartoon. loadCartoon creates one CartoonEventListener and reuses it, then queues
     * itself on the application handler to run again 600000 ms later; onDestroy removes that queued
     * task. onActivityResult handles the fee, settings and other request codes by refreshing the page
     * or the book. The key handlers turn volume presses into page turns, and configuration changes
     * switch the orientation sensor on only in landscape. Callbacks read shared public fields such as
     * bookController, editorView and danmuController through accessors that take the activity.
     */


    public static final int SCREEN_LANDSCAPE = 1;


    public DanmuController danmuController;

    public int orientationMode = -1;

    public CartoonInfo.VipInfo bookInfo;

    public boolean chapterLoading;

    public CartoonInfo.FeeInfo feeInfo;

    /**
     * Both this flag and canOrientate are only reset to false in onActivityResult, for non-OK 4096
     * results and for 28672/8451.
     */
    public boolean isEnabledWindowPending = false;
    public boolean canOrientate = false;

    //没有弹窗和输入框显示时隐藏导航栏
    public void closeNavigationBarIfIdle() {
        // Hides the bar only when none of the three mControl windows is showing and the editor is
        // not visible. It dereferences editorView, so it must run after onCreate assigns it, as
        // the editor's hide callback does.
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000) && !mControl.isShowing(800000000)
                && editorView.getVisibility() != View.VISIBLE) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    /**
     * Every one of bookId, bookName and authorName must be non-empty. For example, a feeInfo with
     * an empty authorName returns false.
     */
    public boolean hasFeeInfo() {
        if (feeInfo == null || TextUtils.isEmpty(feeInfo.bookId) ||
                TextUtils.isEmpty(feeInfo.bookName) ||
                TextUtils.isEmpty(feeInfo.authorName)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * 加载单独的漫画
     *
     * @param bookStr 漫画id
     */
    public void loadCartoon(final String bookStr) {
        if (TextUtils.isEmpty(bookStr)) {
            return;
        }

        // While a chapter is loading the call returns early. bookId is not updated and no new
        // refresh is queued, so the periodic reload loop stops here until something calls
        // loadCartoon again.
        if (chapterLoading) {
            return;
        }

        this.bookId = bookStr;

        // The timestamp is taken only when CartoonSwitch is enabled and shouldShowAddBook agrees.
        // Otherwise lastRefreshTime keeps its previous value.
        if (CartoonSwitch.isEnabled() && shouldShowAddBook()) {
            lastRefreshTime = System.currentTimeMillis();
        }

        // The callback and the listener are built only while neither bookInfo nor actionListener
        // exists. Every later call, including the timed reloads, reuses the same actionListener.
        if (bookInfo == null && actionListener == null) {

            eventCallback = new CartoonEventListener.Callback() {

                @Override
                public void onLoaded(CartoonInfo.VipInfo info,
                                 CartoonInfo.ChapterInfo chapterInfo,
                                 CartoonInfo.FeeInfo fee, List<CartoonInfo.AdItem> adItems) {

                    setBookInfo(ActivityCartoon.this, info);
                    setFeeInfo(ActivityCartoon.this, fee);

                    // Only the first ad item is used. When a fee wait is pending, the view is
                    // updated and the wait flag cleared. An empty or null list clears the stored
                    // ad item and refreshes the info view instead.
                    if (adItems != null && adItems.size() > 0) {
                        setPerformAnim(ActivityCartoon.this,true);
                        setAdItem(ActivityCartoon.this, adItems.get(0));
                        if (isWaitingFee(ActivityCartoon.this)) {
                            callUpdateView(ActivityCartoon.this);

                            setWaitingFee(ActivityCartoon.this,false);
                        }
                        LOG.E("ActivityCartoon", "mPendants type = " + getAdItem(ActivityCartoon.this).type);
                    } else {
                        setAdItem(ActivityCartoon.this, null);
                        callRefreshInfo(ActivityCartoon.this);
                    }
                }

                @Override
                public void onLoadFail() {
                    // A failed load only clears the fee wait flag. Book info, fee info and the ad
                    // item keep whatever they held before.
                    setWaitingFee(ActivityCartoon.this,false);
                }
            };
            actionListener = new CartoonEventListener(eventCallback);

        }

        actionListener.load(bookStr);


        // The task is created once. Later calls remove its pending post before reposting, so only
        // one delayed reload is ever queued. For example, calls at 0 and 5 minutes put the next
        // reload at 15 minutes, not 10.
        if (autoRefreshTask == null) {
            autoRefreshTask = new Runnable() {
                @Override
                public void run() {
                    // The task stops when the activity is finishing, the listener is gone or the
                    // book id is empty. Otherwise it calls loadCartoon, which reposts the task and
                    // keeps the loop going.
                    if (isFinishing() || getActionListener(ActivityCartoon.this) == null || TextUtils.isEmpty(getBookId(ActivityCartoon.this))) {
                        return;
                    }
                    loadCartoon(getBookId(ActivityCartoon.this));
                }
            };
        } else {
            IreaderApplication.getInstance().getHandler().removeCallbacks(autoRefreshTask);
        }
        //10分钟后再次加载
        IreaderApplication.getInstance().getHandler().postDelayed(autoRefreshTask, 600000L);
        // These steps also run on every timed reload, not just the first load, so the paint
        // configuration and download controller are refreshed each cycle.
        ensurePaintConfig();
        if (cartoonMarker != null) {
            cartoonMarker.update();
        }
    }

    /**
     * Shows a two-button dialog with op_no and op_go_to_settings as button labels. Each choice,
     * and the dialog's appearance itself, is reported with the same page and block keys; only
     * cli_res_type differs: cancel, set, or expose.
     */
    public void showPushPermissionDialog() {
        AlertDialogController dialog = new AlertDialogController();

        String content = getString(R.string.warn_push_permission);

        dialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int resultId, Object object) {
                // Result 12 only reports the click and returns. It needs a book controller for the
                // page name and key, so it returns early without one.
                if (resultId == 12) {
                    if (null == getBookController(ActivityCartoon.this)) {
                        return;
                    }

                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_name", getBookController(ActivityCartoon.this).getBookItem().mName);
                    map.put("page_key", String.valueOf(getBookController(ActivityCartoon.this).getBookItem().mBookID));
                    map.put("cli_res_type", "cancel");

                    map.put("block_type", "window");
                    map.put("block_name", "禁用提示弹窗");
                    map.put("block_id", "");
                    map.put("block_pos", "");

                    PluginRely.clickEvent(map, true, null);
                    return;
                }
                // Result 11 opens the settings screen with request code 36866. onActivityResult
                // then refreshes bookController if the user returns RESULT_OK.
                if (resultId == 11) {
                    Intent intent = new Intent(ActivityCartoon.this, ActivityMySetting.class);
                    startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();

                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_name", getBookController(ActivityCartoon.this).getBookItem().mName);
                    map.put("page_key", String.valueOf(getBookController(ActivityCartoon.this).getBookItem().mBookID));
                    map.put("cli_res_type", "set");

                    map.put("block_type", "window");
                    map.put("block_name", "禁用提示弹窗");
                    map.put("block_id", "");
                    map.put("block_pos", "");

                    PluginRely.clickEvent(map, true, null);
                }
            }
        });
        dialog.showDialog(this, content, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);

        // The exposure event reads bookController directly, so this method expects a book to be
        // open already.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", bookController.getBookItem().mName);
        map.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
        map.put("cli_res_type", "expose");

        map.put("block_type", "window");
        map.put("block_name", "禁用提示弹窗");
        map.put("block_id", "");
        map.put("block_pos", "");

        PluginRely.showEvent(map, true, null);
    }

    /**
     * Runs 800 ms later on the application handler, and nothing happens if that handler is null.
     */
    public void showVipRenewPrompt(){
        if (IreaderApplication.getInstance().getHandler() != null){
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The loading flag is set before the dialog shows, so a second call inside the
                    // window finds it set and skips. The book id is copied from the controller
                    // into bookInfo before the dialog reads it.
                    if (!isLoadingChapter(ActivityCartoon.this) && getBookInfo(ActivityCartoon.this) != null) {
                        setLoadingChapter(ActivityCartoon.this,true);
                        getBookInfo(ActivityCartoon.this).bookId = getBookController(ActivityCartoon.this).getBookId();
                        FeeDialogHelper.showVipRenew(ActivityCartoon.this, getBookInfo(ActivityCartoon.this), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The fee page opens only when a fee URL exists. It uses request
                                // code 4096, whose result the 4096 case of onActivityResult
                                // handles.
                                if (!TextUtils.isEmpty(getBookInfo(ActivityCartoon.this).feeUrl)){
                                    Intent intent = new Intent(ActivityCartoon.this, ActivityFee.class);
                                    intent.putExtra("feeUrl", getBookInfo(ActivityCartoon.this).feeUrl);
                                    intent.putExtra("feetype", "vipRenew");
                                    intent.putExtra("start_from", 1);
                                    startActivityForResult(intent, 4096);
                                    Util.overridePendingTransition(ActivityCartoon.this, R.anim.slide_in_bottom_500, 0);
                                }
                            }
                        });
                    }
                }
            },800);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4096 covers the fee page, and 36866 the settings screen opened from the
        // push dialog. Codes 28672 and 8451 share one branch.
        switch (requestCode) {
            case 4096:
                // A successful fee result sets the global mRefreshBookDetail flag and refreshes
                // the current page immediately.
                if (RESULT_OK == resultCode) {
                    PluginRely.mRefreshBookDetail = true;
                    if (currentPageView != null) {
                        currentPageView.refresh();
                    }
                } else {
                    // Only a cancelled result, with the fee-page switch on and a handler present,
                    // refreshes pageView after a 200 ms delay. Any non-OK result still resets the
                    // two pending flags.
                    if (resultCode == RESULT_CANCELED) {
                        if (feePageEnabled) {
                            if (getHandler() != null) {
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getPageView(ActivityCartoon.this) != null) {
                                            getPageView(ActivityCartoon.this).refresh();
                                        }
                                    }
                                }, 200);
                            }
                        }
                    }
                    isEnabledWindowPending = false;
                    canOrientate = false;
                }

                break;
            case 36866:
                if (RESULT_OK == resultCode) {
                    if (null != bookController) {
                        bookController.refresh();
                    }
                }
                break;
            case 28672:
            case 8451:
                // Whatever the result, the flags reset and HeadManager retries its current item.
                // Only RESULT_OK clears sEnabled and refreshes pageView.
                isEnabledWindowPending = false;
                canOrientate = false;
                CartoonHeadManager.getInstance().retryCurrent();
                if (RESULT_OK == resultCode) {
                    sEnabled = false;
                    pageView.refresh();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The danmu controller is told about every back press first. A visible editor then
        // consumes the press, so one back press hides the editor and a second one leaves the
        // screen.
        if (danmuController != null) {
            danmuController.onBackPressed();
        }
        //输入框显示时先隐藏输入框
        if (editorView.getVisibility() == View.VISIBLE) {
            editorView.setVisibility(View.INVISIBLE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The new orientation goes to the current page first, and then the screen layout is
        // recalculated.
        boolean screenPortrait = isScreenPortrait();
        if (currentPageView != null) {
            currentPageView.setScreenPortrait(screenPortrait);
        }
        updateScreenLayout();
        //竖屏时不监听方向传感器
        if (orientationListener != null) {
            if (screenPortrait) {
                orientationListener.disable();
            } else {
                orientationListener.enable();
            }
        }
        // The navigation bar, danmu and editor updates run only once at least one paint head
        // exists. Before any content has loaded, only the page and the sensor are updated.
        if (paintHeads != null && paintHeads.size() != 0) {
            if (screenPortrait) {
                SystemBarUtil.closeNavigationBar(this);
            }
            danmuController.onConfigurationChanged();
            if (editorView != null) {
                editorView.onConfigurationChanged(configuration);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Window setup runs before super.onCreate, ahead of setContentView.
        DeviceConfig.setupWindow(getWindow());
        super.onCreate(bundle);
        feePageEnabled = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        initScreenConfig();
        setContentView(R.layout.browser_cartoon);
        getWindow().setSoftInputMode(32);
        editorView = (ZyEditorView) findViewById(R.id.cartoon_page_editor);
        // Submitting text sends it as danmu through the danmu controller. Inserting a book or an
        // image does nothing here.
        editorView.initControlBar(3, 30, new ZyEditorHelper.IInteractListener() {
            @Override
            public void submit(ZyEditorView view, String s) {
                getDanmuController(ActivityCartoon.this).sendDanmu(s);
            }

            @Override
            public void insertBook(ZyEditorView view, String s) {}

            @Override
            public void insertImg(ZyEditorView view) {}
        });
        editorView.updateEditTextHint("", getString(R.string.editor_danmu_hint));
        editorView.setUIListener(new ZyEditorHelper.IUIListener() {
            @Override
            public void hide() {
                closeNavigationBarIfIdle();
            }

            @Override
            public void show(int i, int i1) {}
        });
        // The editor starts invisible, so the back handler and closeNavigationBarIfIdle treat it
        // as hidden until the user opens it.
        editorView.setVisibility(View.INVISIBLE);
        // Shared cartoon helper state and the loading flags are reset before initView, so nothing
        // left from an earlier cartoon leaks into this one.
        restScreenOn();
        CartoonHelper.setCallback(null);
        CartoonHelper.reset();
        hasPendingInfo = false;
        isLoadingNext = false;
        paintHeads = new SparseArray<>();
        flagLoaded = false;
        configChanger = new ConfigChanger();
        initView();
        Bundle extras = getIntent().getExtras();
        // Without extras the activity closes before touching the HeadManager cache. An invalid
        // cartoonId shows an error toast and closes as well.
        if (extras == null) {
            finish();
            return;
        }
        CartoonHeadManager.getInstance().heads.clear();
        String cartoonId = extras.getString("cartoonId");
        int paintId = extras.getInt("paintId");
        int pageId = extras.getInt("pageId");
        if (StringUtil.isInvalid(cartoonId)) {
            APP.showToast(R.string.book_open_error);
            finish();
            return;
        }
        // Order matters: the book is opened and its loader started before openCartoon. Book info
        // and chapter loading follow, and that last step also starts the 10-minute refresh loop.
        bookController = new CartoonBook(cartoonId, paintId, pageId);
        bookController.open();
        bookController.paintLoader.start();
        openCartoon(cartoonId, paintId, pageId);
        loadBookInfo(cartoonId);
        loadCartoon(cartoonId);
        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();
        // The editor event setup and the recommendation cleanup both need a book item, so both are
        // skipped when the book has none.
        if (bookController.getBookItem() != null) {
            editorView.initBEvent(cartoonId, bookController.getBookItem().mName, 3);
            FileDownloadManager.getInstance()
                    .removeRecommedDb(bookController.getBookItem().mFile, bookController.getBookItem().mType, bookController.getBookItem().mBookID);
        }
        if (DeviceConfig.orientationSensorEnabled) {
            //根据设备旋转角度切换横屏方向
            orientationListener = new OrientationEventListener(this, 1) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // The listener reports -1 when the angle is unknown; -1 % 360 is still -1 and
                    // matches neither range. For example, 290 with mode -1 or 2 and screen
                    // rotation 1 sets mode 1; 100 with mode -1 or 1 and rotation 3 sets mode 2.
                    int degree = orientation % 360;
                    if (degree > 260 && degree < 315) {
                        if ((getOrientationMode(ActivityCartoon.this) == 2
                                || getOrientationMode(ActivityCartoon.this) == -1)
                                && accessScreenRotation(ActivityCartoon.this) == 1) {
                            setOrientationMode(ActivityCartoon.this, 1);
                            applyOrientation(ActivityCartoon.this);
                        }
                    } else if (degree > 80 && degree < 135 && (getOrientationMode(ActivityCartoon.this) == 1
                            || getOrientationMode(ActivityCartoon.this) == -1)
                            && accessScreenRotation(ActivityCartoon.this) == 3) {
                        setOrientationMode(ActivityCartoon.this, 2);
                        applyOrientation(ActivityCartoon.this);
                    }
                }
            };
            orientationListener.enable();
        }
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindow) {
        super.onCustomMultiWindowChanged(isInMultiWindow);
        // The layout is recalculated first, and the editor is then told about the new multi-window
        // state if it exists.
        updateMultiWindowLayout();
        if (editorView != null) {
            editorView.onMultiWindowModeChanged(isInMultiWindow);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy. Brightness and the read session are closed out,
        // then danmu is disabled and released together with the download manager and pager
        // adapter.
        setBrightnessToSystem();
        ReadSession.getInstance().end();
        dealWithRefreshReadTime();
        danmuController.setEnabled(false);
        danmuController.release(listAdapter, pagerAdapter);
        orientationListener = null;
        // Removing the queued task stops the 10-minute loadCartoon loop from firing after the
        // activity is gone.
        if (autoRefreshTask != null) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(autoRefreshTask);
        }
        releaseCartoon();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys turn pages only when no window is showing, the volume-key setting is on, and
        // the chapter controller holds at least one chapter. While a window is showing, the method
        // returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            PagerDataSource chapterController = getCurrentAdapter();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && chapterController != null && chapterController.getSize() > 0) {
                turnToNextPage();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            PagerDataSource chapterController = getCurrentAdapter();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && chapterController != null && chapterController.getSize() > 0) {
                turnToPrevPage();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key always toggles the menu and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleReadMenu();
            return true;
        }
        // The matching key-up is consumed under the same conditions as in onKeyDown, so a volume
        // press that turned a page ends there as well.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            PagerDataSource chapterController = getCurrentAdapter();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && chapterController != null && chapterController.getSize() > 0) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            PagerDataSource chapterController = getCurrentAdapter();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && chapterController != null && chapterController.getSize() > 0) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this activity. It resets the read session and reopens with the new
        // ids, but keeps the existing bookController and does not call loadCartoon.
        setCurrAcvitity();
        Bundle extras = intent.getExtras();
        // Missing extras close the activity. Unlike onCreate, the cartoonId is not checked for
        // validity before openCartoon.
        if (extras == null) {
            finish();
            return;
        }
        String cartoonId = extras.getString("cartoonId");
        int paintId = extras.getInt("paintId");
        int pageId = extras.getInt("pageId");
        ReadSession.getInstance().reset();
        openCartoon(cartoonId, paintId, pageId);
    }

    /*
     * Runs the cartoon reader screen in both paged and continuous-list modes. The pager and list
     * listeners turn scroll states into Boolean broadcasts on a shared observable: TRUE for states 0
     * and 1, FALSE for state 2. They also store the newly visible chapter and page as the read
     * position. When a boundary page comes into view, they request the neighbouring chapter: a page
     * with index Integer.MIN_VALUE leads to the previous chapter, and one with Integer.MAX_VALUE to
     * the next. The lifecycle hooks replay results that arrived while the screen was away, and they
     * start or stop the read-duration tracker, the toolbar and the orientation listener.
     */
    /*
     * Reader activity that also receives cartoon action and sale callbacks; its public fields are
     * shared with the inner listeners and the lifecycle methods below.
     */

    public int scrollState;
    public boolean addedToShelf;
    /**
     * Starts at -1, meaning no position has been recorded yet.
     */
    public int currentPosition = -1;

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
                ActivityCartoon.accessShowPageInfo(ActivityCartoon.this, paintPage);
                ActivityCartoon.accessUpdateReadState(ActivityCartoon.this);
                // A page turned to whose load failed is asked again: its unlock may have been refused
                // while another chapter was read beside it, and that refusal showed no dialog.
                CartoonPageView shown = ActivityCartoon.getPagerAdapter(ActivityCartoon.this).getCurrentView();
                if (shown != null && shown.getTag(R.id.tag_key) == paintPage && shown.isLoadFailed()) {
                    shown.bindPage(paintPage, false);
                    ActivityCartoon.getBookController(ActivityCartoon.this).loadPaint(paintPage, 11);
                }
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
            // Recycling targets the item two before firstVisibleItem, the one that was checked.
            // Example: with firstVisibleItem 5, item 3 is recycled.
            int recyclePosition = firstVisibleItem - 2;
            if (recyclePosition >= 0 && ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(recyclePosition) != null) {
                CartoonDownloadManager adapter = ActivityCartoon.getListAdapter(ActivityCartoon.this);
                position = recyclePosition;
                if ((CartoonPaintHead.CartoonPaintPage) adapter.getItem(position) != null) {
                    ((CartoonPaintHead.CartoonPaintPage) ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(position)).recycle();
                }
            }
            // The read position is written only when the chapter or page differs from the stored
            // one, so repeated scroll callbacks on the same page do no work.
            if (item != null && item.paintHead != null && (ActivityCartoon.getBookController(ActivityCartoon.this).chapterIndex
                    != item.paintHead.mChapID || ActivityCartoon.getBookController(ActivityCartoon.this).pageIndex != item.pageIndex)) {
                ActivityCartoon.getBookController(ActivityCartoon.this).setReadPosition(item.paintHead.mChapID, item.pageIndex);
                ActivityCartoon.accessShowPageInfo(ActivityCartoon.this, item);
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
                ActivityCartoon.accessUpdateReadState(ActivityCartoon.this);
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
                            ActivityCartoon.accessShowPageInfo(ActivityCartoon.this, currentItem);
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


    @Override
    public void onResume() {
        // Padding is applied and the TRUE broadcast is sent before super.onResume runs.
        applyLayoutPadding();
        pageObservable.notifyObservers(Boolean.TRUE);
        super.onResume();

        bookKey = CartoonUtil.generateBookKey();

        updateOfflineTip();
        registerTimeReceiver();
        startRestReminder();
        updateSystemBar();
        hideNavigationBar();
        // isReading is set to true here but never set back to false in this method.
        if(CartoonDownloader.getInstance().isReadyToDownload()){
            isReading=true;
        }
        updateAutoOrder();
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
                    applyDownloadResult(result);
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
        if (orientationListener != null && DeviceConfig.orientationSensorEnabled && !isScreenPortrait()) {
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
        unregisterBroadcast();
        removeScheduledMessage();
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
        if (cartoonMarker != null) {
            cartoonMarker.release();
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

    /*
     * Calls that no part defined (map G (a) to (c)), written here: static accessors, aliases
     * pointing at the existing methods, and the missing logic, minimal.
     */

    public static void callLoadPage(ActivityCartoon a, int chapterIndex, int taskOption) {
        a.downloadPaint(chapterIndex, taskOption);
    }

    public static void callPageChanged(ActivityCartoon a, CartoonPaintHead.CartoonPaintPage page) {
        a.showPageInfo(page);
    }

    public static void callSetPage(ActivityCartoon a, int visibility) {
        a.pageView.setVisibility(visibility);
    }

    public static void setLoadingChapter2(ActivityCartoon a, boolean value) {
        a.isLoadingChapter = value;
    }

    /** The DRM dialog was reduced to its one acknowledging button. */
    public static boolean isMenuVisible(ActivityCartoon a) {
        return a.drmSingleButton;
    }

    public static void callClearAndReloadPlaceholder(ActivityCartoon a) {
        a.toggleNightMode();
    }

    public static void callRefreshLock(ActivityCartoon a) {
        a.showReport();
    }

    public static void callInitDanmu(ActivityCartoon a) {
        a.addBookmark();
    }

    public static void callShowBar(ActivityCartoon a) {
        a.showBottomMenu();
    }

    public static void getView(ActivityCartoon a) {
        a.openChapterTail();
    }

    public static boolean isVertical(ActivityCartoon a) {
        return !CartoonHelper.isPageMode(a.cartoonType, a.displayMode, a.isScreenPortrait());
    }

    public static ActivityCartoon getShareHelper(ActivityCartoon a) {
        return a;
    }

    public static void callUpdateView(ActivityCartoon a) {
        a.showAdItem();
    }

    public static void callRefreshInfo(ActivityCartoon a) {
        a.showAdItem();
    }

    public static void checkShowFloatMessage(ActivityCartoon a) {
        a.updateReadState();
    }

    public static void applyDisplayRegion(ActivityCartoon a) {
        a.applyLayoutPadding();
    }

    public static void refreshLayout2(ActivityCartoon a) {
        a.updateContentView(CartoonHelper.getContentMode(a.displayMode, a.cartoonType, a.isScreenPortrait()));
    }

    /** The page-turn direction chosen in the menu: left-right or up-down. */
    public static void applyOrientation(ActivityCartoon a, boolean leftRight) {
        a.isLeftRight = leftRight;
    }

    /** The sensor's landscape side: orientationMode 1 landscape, 2 the reverse. */
    public static void applyOrientation(ActivityCartoon a) {
        if (a.orientationMode == 1) {
            a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (a.orientationMode == 2) {
            a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /** Turns the screen upright or on its side; not in multi-window mode. */
    private void applyOrientation(boolean portrait) {
        if (APP.isInMultiWindowMode || portrait == isScreenPortrait()) {
            return;
        }
        setRequestedOrientation(portrait ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Called back from the head manager: a chapter's head is (no longer) loading. */
    public static void setChapterLoading(boolean value) {
        if (APP.getCurrActivity() instanceof ActivityCartoon) {
            ((ActivityCartoon) APP.getCurrActivity()).chapterLoading = value;
        }
    }

    private void updateScreenOrientation(boolean portrait) {
        applyOrientation(portrait);
    }

    private void reportScreenRotation() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("page_type", "reading");
        params.put("bid", bookId);
        params.put("rotation", String.valueOf(getScreenRotation()));
        BEvent.event("cartoon_rotation", params);
    }

    /** The views' first state: the loading page shows, danmu as kept, its button answers taps. */
    private void initViewState() {
        pageView.setVisibility(View.VISIBLE);
        pageView.setReloadListener(reloadListener);
        bottomMenu.setDanmuEnabled(danmuOpen);
        initDanmuClick();
        // The danmu play in a layer over the pages, laid out and drawn by their manager.
        final DanmuManager danmuManager = new DanmuManager();
        View danmuLayer = new View(this) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                danmuManager.layout(0, 0, right - left, bottom - top);
            }

            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                super.onDraw(canvas);
                danmuManager.draw(canvas);
            }
        };
        danmuManager.setView(danmuLayer);
        nightShadowLayout.addView(danmuLayer, 2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        danmuController = new DanmuController(danmuManager);
        danmuController.setEnabled(danmuOpen);
    }

    /** The read position moved: the pages after it are fetched ahead and the marker follows. */
    private void updateReadState() {
        if (bookController == null) {
            return;
        }
        int chapter = bookController.getReadChapterIndex();
        bookController.cachePageWindow(paintHeads.get(chapter), bookController.getBookId(), chapter, bookController.getReadPageIndex());
        // The danmu of the page read load and play while danmu is on.
        if (danmuController != null && currentPage != null && currentPage != danmuController.page) {
            danmuController.page = currentPage;
            if (danmuOpen) {
                danmuController.manager.loadDanmuCounts(currentPage);
                danmuController.manager.loadDanmus(currentPage);
                danmuController.manager.start();
            }
        }
        // The reading info's ad item, once loaded, shows over the page read.
        showAdItem();
        if (cartoonMarker != null) {
            cartoonMarker.chapterId = chapter;
            cartoonMarker.pageIndex = bookController.getReadPageIndex();
            cartoonMarker.update();
        }
    }

    /**
     * The page now read; one that shows no page (the reader's own page, or a marker page of the next
     * or previous chapter) shows the chapter to buy, if one is.
     */
    private void setCurrentPageView(CartoonPageView view) {
        currentPageView = view;
        if (view != null && view.getPageIndex() < 0 && chapterInfo != null && chapterInfo.feeType > 0) {
            view.bind(bookController, chapterInfo, this);
        }
    }

    private void clearAndReload() {
        resetAdapters();
        pageView.setVisibility(View.VISIBLE);
        downloadPaint(bookController.getReadChapterIndex(), 11);
    }

    private void onLastChapterReached() {
        openChapterTail();
    }

    private void turnToNextPage() {
        if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            listView.smoothScrollBy(listView.getHeight() * 4 / 5, 300);
        }
    }

    private void turnToPrevPage() {
        if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            listView.smoothScrollBy(-listView.getHeight() * 4 / 5, 300);
        }
    }

    /** Leaving during a trial asks first; leaving, with {@code addShelf}, puts the comic on the shelf. */
    private void showBackConfirm(final boolean addShelf) {
        APP.showDialog(APP.getString(R.string.add_to_bookshelf), APP.getString(R.string.wether_add_shelf), R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int event, Object data) {
                        if (event == 11 && addShelf && bookController != null) {
                            bookController.addToBookshelf();
                        }
                        if (event == 11 || event == 12) {
                            doFinish();
                        }
                    }
                }, null);
    }

    private void onChapterListUpdated() {
        isLoadingNext = false;
        updateReadState();
    }

    private void setAutoRotateEnabled(boolean enabled) {
        autoRotateEnabled = enabled;
    }

    /** A page's image came in (or failed): the pages showing it take it, or the reload state. */
    private void applyDownloadResult(CartoonDownloadResult result) {
        if (result == null) {
            return;
        }
        ViewGroup group = getReadView();
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            if (!(group.getChildAt(i) instanceof CartoonPageView)) {
                continue;
            }
            CartoonPageView view = (CartoonPageView) group.getChildAt(i);
            CartoonPaintHead.CartoonPaintPage page = (CartoonPaintHead.CartoonPaintPage) view.getTag(R.id.tag_key);
            if (page != null && page.paintHead != null && page.paintHead.mChapID == result.mPaintId
                    && page.pageIndex == result.mPageId) {
                if (result.mBitmap != null) {
                    view.refreshPage();
                } else {
                    view.showLoadFailed();
                }
            }
        }
    }

    private void initScreenConfig() {
        APP.isScreenPortrait = isScreenPortrait();
    }

    /** Opens the comic at the chapter and page (0: where it was left) and loads that chapter. */
    private void openCartoon(String cartoonId, int paintId, int pageId) {
        if (StringUtil.isInvalid(cartoonId)) {
            return;
        }
        if (bookController == null || !cartoonId.equals(bookController.getBookId())) {
            releaseCartoon();
            bookController = new CartoonBook(cartoonId, paintId, pageId);
            bookController.open();
            bookController.paintLoader.start();
        } else if (paintId > 0) {
            bookController.setReadPosition(paintId, Math.max(pageId, 1));
        }
        bookId = cartoonId;
        // A comic with a shelf row is read from the shelf: leaving asks nothing about adding it.
        CartoonHelper.setReading(bookController.getBookItem() != null && bookController.getBookItem().mID > 0);
        resetAdapters();
        pageView.setVisibility(View.VISIBLE);
        pageView.showPlaceholder(bookController.getReadChapterIndex());
        downloadPaint(bookController.getReadChapterIndex(), 11);
    }

    private void loadBookInfo(String cartoonId) {
        bookController.fetchChapGift();
        fetchCircleRecentCount(cartoonId);
    }

    private void releaseCartoon() {
        if (bookController != null) {
            bookController.stopLoading();
            bookController.releaseResources();
        }
    }

    private void updateScreenLayout() {
        APP.isScreenPortrait = isScreenPortrait();
        applyLayoutPadding();
        if (paintHeads != null && paintHeads.size() > 0) {
            updateContentView(CartoonHelper.getContentMode(displayMode, cartoonType, isScreenPortrait()));
        }
    }

    private void updateMultiWindowLayout() {
        applyLayoutPadding();
        if (cartoonReadWindow != null) {
            updateBarPadding(cartoonReadWindow);
        }
    }

    private void updateOrientation() {
        if (orientationMode != -1) {
            applyOrientation(this);
        }
    }

    private void resetWindowLayout() {
        updateSystemBar();
        hideNavigationBar();
    }

    /** The first ad item, over the pages; a tap opens its page (a "full_h5" one in the web screen, else the fee page). */
    public TextView adView;

    private void showAdItem() {
        if (adItem == null) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
            return;
        }
        if (adView == null) {
            adView = new TextView(this);
            adView.setBackgroundResource(R.color.cartoon_danmu_bar_bg);
            adView.setTextColor(0xFFFFFFFF);
            bottomContainer.addView(adView);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle reply = new Bundle();
                    reply.putString("feeUrl", adItem == null ? "" : adItem.url);
                    feeCallback.onReply(reply);
                }
            });
        }
        adView.setText(adItem.text);
        adView.setVisibility(View.VISIBLE);
    }
}
