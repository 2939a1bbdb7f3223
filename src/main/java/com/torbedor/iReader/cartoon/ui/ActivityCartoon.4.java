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
package com.torbedor.iReader.cartoon.ui;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cartoon.CartoonBook;
import cartoon.CartoonLayoutManager;
import cartoon.CartoonLayoutResult;
import cartoon.CartoonUtil;

import app.danmu.CartoonToolbarController;

import adapter.ChapterController;
import adapter.CartoonListAdapter;
import adapter.CartoonActionCallback;

import navigation.ActivityNavigator;

import marker.CartoonMarker;

import ui.relatedbook.CartoonEventListener;

import manager.CartoonDanmuManager;

public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback,
        CartoonSaleView.CartoonSaleListener {

    public DanmuInfoView danmuInfoView;
    public CartoonPageView pageView;
    public CartoonListView listView;
    public CartoonPagerAdaper pagerAdapter;
    public CartoonListAdapter listAdapter;
    /**
     * Together with a fee-type result, makes an adjacent chapter load pass status 1 and the new
     * chapter id to refreshAfterChange instead of the saved read position.
     */
    public boolean flagLoaded;
    public NightShadowFrameLayout nightShadowLayout;
    public boolean nightMode;
    public int pagePosition;
    public boolean danmuOpen;
    /**
     * Set only when the first chapter put into an empty adapter has id 1.
     */
    public boolean firstChapterReached;
    /**
     * 0 for line-style comics, otherwise the result's mReadType, unless a saved layout for the
     * book overrides it on first load.
     */
    public int displayMode;
    /**
     * Holds the open type taken from the first result, or from a saved layout; cartoonType falls
     * back to it while still -1.
     */
    public int lastOffset;
    public WindowCartoonRead cartoonReadWindow;
    public CartoonBook bookController;
    public ConfigChanger configChanger;
    public CartoonPaintHead.CartoonPaintPage currentPage;
    /**
     * Chapter heads keyed by chapter id; a repeated id replaces the earlier head.
     */
    public SparseArray<CartoonPaintHead> paintHeads;
    public String bookKey;
    public WindowBase baseWindow;
    public CartoonToolbarController bottomMenu;
    public CartoonMarker downloadController;
    public SystemBarTintManager tintManager;
    public boolean leftRightMode;
    public View overlayView;
    public long lastActionTime;
    public boolean stateChanged;
    public Runnable hideTask;
    public CartoonEventListener.Callback eventCallback;
    public String fromSource;
    public Runnable refreshTask;
    public CartoonDanmuManager.Listener danmuListener;
    /**
     * -1 until the first non-empty chapter result assigns a type.
     */
    public int cartoonType = -1;

    /**
     * Marks loading placeholders of the given chapter as failed and hides the danmu view for each
     * one it changes; the check on isLoadFailed keeps a page from being failed twice.
     */
    private void removeOldPages(int chapter) {
        ViewGroup pageContainer = getCurrentPageGroup();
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
     * Flips the danmu flag and then pushes the new value to the read config, the bottom menu and
     * the info view; the read window's checkbox is updated only while that window is shown.
     */
    private void toggleDanmu() {
        danmuOpen = !danmuOpen;
        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(danmuOpen);
        bottomMenu.setDanmuEnabled(danmuOpen);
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
            stat.ReadingStat.reportClick("reading", bookController.getBookItem().mName, "" + bookController.getBookItem().mBookID, "set_up",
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
                    ActivityCartoon.showReadMore(ActivityCartoon.this, readMore);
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
                paintHead = paintPage.head;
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
                paintHead = paintPage.head;
            }
            if (paintHead != null) {
                chapName = paintHead.mChapName;
            } else {
                chapName = "";
            }
            paintPage = currentPage;
            String page;
            if (paintPage != null) {
                page = String.valueOf(paintPage.index);
            } else {
                page = "";
            }
            Map<String, String> eventValues = new HashMap<>();
            eventValues.put("bid", bookController.getBookId());
            eventValues.put("bname", bookName);
            eventValues.put("btype", "2");
            eventValues.put("cid", page);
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
            ActivityNavigator.startWithBundle(this, URL.URL_BOOK_REPORT, bundle);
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
            ViewGroup pageContainer = getCurrentPageGroup();
            boolean refresh = false;
            if (pageContainer != null) {
                final int count = pageContainer.getChildCount();
                if (count > 0) {
                    // The scan stops at the first non-loading page with no image, since one such
                    // page is enough to redraw everything.
                    for (int i = count - 1; i >= 0; i--) {
                        CartoonPageView cartoonPageView = (CartoonPageView) pageContainer.getChildAt(i);
                        if (!CartoonUtil.isLoadingPage((CartoonPaintHead.CartoonPaintPage) cartoonPageView.getTag(R.id.tag_key))) {
                            if (cartoonPageView.getImage() == null) {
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
        ChapterController chapterAdapter;
        CartoonPaintHead response = result == null ? null : result.mHead;
        if (response != null && response.mPages != null && response.mPages.size() > 0) {
            chapterAdapter = getCurrentChapterAdapter();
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
                chapterAdapter = getCurrentChapterAdapter();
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
                    chapterAdapter.clearPages();
                    if (response.mChapID == 1) {
                        chapterAdapter.markFirstChapter();
                        firstChapterReached = true;
                    } else {
                        status = 1;
                    }
                    chapterAdapter.prependPages(pages);
                    chapterIndex = bookController.getReadChapterIndex();
                    sectionIndex = bookController.getReadPageIndex();
                    CartoonPaintHead.CartoonPaintPage page = chapterAdapter.get(chapterAdapter.indexOf(chapterIndex, sectionIndex));
                    updateReadProgress(page);
                    showPageInfo(page);
                    insertIndex = status;
                    status = 2;
                } else if (chapterAdapter.getFirstChapterId() == response.mChapID + 1) {
                    chapterAdapter.prependPages(pages);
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
                    chapterAdapter.appendPages(pages);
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
}
