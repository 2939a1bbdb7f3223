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
package com.torbedor.iReader.cartoon.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import java.util.List;

import vip.FeeDialogHelper;
import cartoon.CartoonBook;

import danmu.DanmuController;

import paint.HeadManager;

import chapter.ChapterController;
import chapter.CartoonDownloadManager;
import chapter.CartoonActionCallback;

import session.ReadSession;

import marker.CartoonMarker;

import config.CartoonSwitch;

import util.StringUtil;
import util.DeviceConfig;

import ui.relatedbook.CartoonEventListener;

import bean.CartoonInfo;

public class ActivityCartoon extends ActivityCartoonDownloadBase implements
        CartoonActionCallback,
        CartoonSaleView.SaleListener {

    /**
     * Static, so every instance shares it; it starts true and becomes false only after a RESULT_OK
     * for request code 28672 or 8451.
     */
    public static boolean sEnabled = true;

    public static final int SCREEN_LANDSCAPE = 1;

    public CartoonViewPager viewPager;

    public DanmuInfoView danmuInfoView;

    public CartoonPageView pageView;

    public CartoonListView listView;

    public CartoonPageView currentPageView;

    public CartoonInfoView infoView;

    public CartoonPagerAdaper pagerAdapter;

    public CartoonDownloadManager downloadManager;

    public boolean isReading;

    public boolean nightMode;

    public boolean flagLoaded;

    public boolean hasPendingInfo;

    public CartoonBook bookController;

    public ConfigChanger configChanger;

    public SparseArray<CartoonPaintHead> paintHeads;

    public boolean isLoadingNext;

    public ZyEditorView editorView;

    public GuideUI guideUi;

    public DanmuController danmuController;

    public int orientationMode;

    public CartoonMarker downloadController;

    public CartoonInfo.VipInfo bookInfo;

    public long lastRefreshTime;

    public boolean chapterLoading;

    public CartoonEventListener.ChapterLoadCallback cacheListener;

    public OrientationEventListener orientationListener;

    public boolean isAutoBuyPending;

    public String bookId;

    public Runnable autoRefreshTask;

    public CartoonEventListener actionListener;

    public CartoonInfo.FeeInfo feeInfo;

    /**
     * Both this flag and canOrientate are only reset to false in onActivityResult, for non-OK 4096
     * results and for 28672/8451.
     */
    public boolean isEnabledWindowPending = false;
    public boolean canOrientate = false;
    /**
     * Overwritten in onCreate from the "readFeePageSwitch" preference, which defaults to true. It
     * decides whether a cancelled 4096 result triggers a delayed page refresh.
     */
    public boolean feePageEnabled = true;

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

            cacheListener = new CartoonEventListener.ChapterLoadCallback() {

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
            actionListener = new CartoonEventListener(cacheListener);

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
        if (downloadController != null) {
            downloadController.update();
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
                HeadManager.getInstance().retryCurrent();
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
        HeadManager.getInstance().cache.clear();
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
        bookController.loader.start();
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
                                && getScreenRotation(ActivityCartoon.this) == 1) {
                            setOrientationMode(ActivityCartoon.this, 1);
                            applyOrientation(ActivityCartoon.this);
                        }
                    } else if (degree > 80 && degree < 135 && (getOrientationMode(ActivityCartoon.this) == 1
                            || getOrientationMode(ActivityCartoon.this) == -1)
                            && getScreenRotation(ActivityCartoon.this) == 3) {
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
        danmuController.release(downloadManager, pagerAdapter);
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
            ChapterController chapterController = getChapterController();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && chapterController != null && chapterController.getSize() > 0) {
                turnToNextPage();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            ChapterController chapterController = getChapterController();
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
            toggleMenu();
            return true;
        }
        // The matching key-up is consumed under the same conditions as in onKeyDown, so a volume
        // press that turned a page ends there as well.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            ChapterController chapterController = getChapterController();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && chapterController != null && chapterController.getSize() > 0) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            ChapterController chapterController = getChapterController();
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
}
