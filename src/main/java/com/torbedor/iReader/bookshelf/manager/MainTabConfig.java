/*
 * Describes the app's bottom tab bar for normal, free and lite modes, creates the fragment for a
 * tab position and sends analytics when a tab is clicked. buildNormalModeTabs and
 * buildFreeModeTabs fill static cached lists on first use, and class loading already triggers both
 * calls through the count fields. onTabClicked picks a report method by mode. Normal mode reports
 * by position; free and lite modes look up the tab's type in the cached free list. The three
 * create*Fragment methods map a position to a fragment by repeating each list's order, then let
 * the router swap in a registered fragment for that class. The selection checks read selectedTab,
 * which starts at NO_SELECTION.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import common.PageTracker;
import common.UrlHelper;

import router.ActivityNavigator;

import live.LiveManager;

/**
 * 主页Tab配置与Fragment创建管理类
 * 
 * 集中管理底部Tab的定义（图标、名称、类型）和每个Tab对应的Fragment创建逻辑，
 * 支持普通模式、免流模式、极速版模式三种场景。
 */
public class MainTabConfig {

    // ==================== Tab索引常量（普通模式） ====================

    /** 书架Tab */
    public static final int TAB_SHELF_INDEX = 0;
    /** 书城Tab */
    public static final int TAB_STORE_INDEX = 1;
    /** 会员Tab */
    public static final int TAB_VIP_INDEX = 2;
    /** 听书Tab */
    public static final int TAB_LISTEN_INDEX = 3;
    /** 免流/极速版模式下不含直播时的个人中心Tab索引 */
    public static final int TAB_MINE_INDEX = Util.needGone() ? 2 : 4;
    // ==================== Tab索引常量（免流模式） ====================
    /** 福利Tab索引 */
    public static final int FREE_TAB_WELFARE_INDEX = 2;
    /**
     * Category and live take these positions only when welfare holds 2 and both are shown, so the
     * list is shelf, store, welfare, category, live, mine.
     */
    public static final int FREE_TAB_CATEGORY_INDEX = 3;
    public static final int FREE_TAB_LIVE_INDEX = 4;
    // ==================== Tab索引常量（极速版模式） ====================
    public static final int TAB_VIP_MODE_INDEX = 2;
    /**
     * Despite its name, reportTabSelected uses this value of 3 as the listen tab's position in the
     * normal list.
     */
    public static final int TAB_LIVE_MODE_INDEX = 3;
    /**
     * The mine position in the full normal list, and also the type value buildFreeModeTabs gives
     * the free mine tab. It equals TAB_MINE_TYPE, which is why reportFreeModeTabClick's mine check
     * matches.
     */
    public static final int TAB_NORMAL_MINE_INDEX = 4;
    public static final int TAB_LIVE_SELECTED_INDEX = 5;
    // ==================== Tab索引常量（兼容旧命名） ====================
    public static final int TAB_FREE_SHELF_INDEX = 0;
    /**
     * createFreeModeFragment tests positions against these aliases, but the free list has no
     * listen or vip tab. Position 3 yields category or live there, and position 2 yields welfare,
     * category or live.
     */
    public static final int TAB_FREE_STORE_INDEX = 1;
    public static final int TAB_FREE_LISTEN_INDEX = 3;
    public static final int TAB_FREE_VIP_INDEX = 2;
    public static final int TAB_FREE_LIVE_INDEX = 4;
    // ==================== Tab类型常量 ====================
    /** 听书Tab类型 */
    public static final int TAB_LISTEN_TYPE = 3;
    /** 个人中心Tab类型 */
    public static final int TAB_MINE_TYPE = 4;
    /** 福利Tab类型 */
    public static final int TAB_WELFARE_TYPE = 5;
    /** 分类Tab类型 */
    public static final int TAB_CATEGORY_TYPE = 6;
    /** 直播Tab类型 */
    public static final int TAB_LIVE_TYPE = 7;
    public static final int NO_TAB = 0;
    /** 无Tab选中状态标记值 */
    public static final int NO_SELECTION = -1;
    /** 免流模式下的Tab配置列表 */
    public static List<BookStoreBottomTab> freeModeTabs;
    /** 普通模式下的Tab配置列表 */
    public static List<BookStoreBottomTab> normalModeTabs;
    /** 普通模式下的Tab总数 */
    public static int normalTabCount = buildNormalModeTabs().size();
    /** 免流模式下的Tab总数 */
    public static int freeTabCount = buildFreeModeTabs().size();
    /** 当前选中的Tab索引 */
    public static int selectedTab = NO_SELECTION;

    /**
     * 获取福利页跳转地址
     */
    public static String getFreeModeJumpUrl() {
        // The default sign-jump address gets the common URL parameters first and is then passed
        // through UrlHelper.resolveUrl. createWelfareBundle uses the result as its page URL.
        return UrlHelper.resolveUrl(URL.appendURLParam(URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT));
    }

    /**
     * 上报普通模式Tab切换埋点
     * 根据不同Tab类型上报对应的页面曝光和点击事件
     *
     * @param tabIndex Tab索引
     */
    public static void reportTabSelected(int tabIndex) {
        // Z holds the string resource sent as cli_res_name. It starts as tab_me so the mine
        // branches, which never assign it, report the mine name.
        int Z;
        Z = R.string.tab_me;
        switch (tabIndex) {
            case TAB_SHELF_INDEX: {
                // 书架Tab
                PageTracker.trackPage(1);
                BEvent.event("cl_read");
                Z = R.string.tab_bookshelf;
                break;
            }
            case TAB_STORE_INDEX: {
                // 书城Tab
                PageTracker.trackPage(6);
                BEvent.event("cl_selection");
                Z = R.string.tab_bookstore;
                break;
            }
            // Position 2 depends on needGone. The normal list then shrinks to shelf, store, mine,
            // so 2 is the mine tab and it gets the mine show event instead of the vip page.
            case TAB_VIP_MODE_INDEX: {
                // 如果不需要隐藏VIP相关内容，上报VIP页面曝光
                if (!Util.needGone()) {
                    PageTracker.trackPage(4);
                    Z = R.string.tab_vip;
                } else {
                    // 否则在VIP位置上报个人中心（mine）曝光
                    PageTracker.trackPage(5);
                    ArrayMap<String, String> mineMap = new ArrayMap<>();
                    mineMap.put("page_type", "mine");
                    mineMap.put("page_name", "我的首页");
                    mineMap.put("cli_res_type", "show");
                    BEvent.showEvent(mineMap,true,null);
                }
                break;
            }
            // Value 3 is the listen tab's position in the full normal list.
            case TAB_LIVE_MODE_INDEX: {
                // 听书Tab - 上报听书页面曝光
                PageTracker.trackPage(3);
                Z = R.string.tab_listenbook;
                break;
            }
            // Position 4 exists only when vip and listen are shown. With needGone the mine tab is
            // reported through the position-2 branch above.
            case TAB_NORMAL_MINE_INDEX: {
                // 个人中心Tab - 上报个人中心页面曝光与show事件
                PageTracker.trackPage(5);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "mine");
                map.put("page_name", "我的首页");
                map.put("cli_res_type", "show");
                BEvent.showEvent(map,true,null);
                break;
            }
            default: {
                Z = 0;
                break;
            }
        }
        // 构建fn_tab通用点击事件参数
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "tab_bar");
        params.put("cli_res_type", "fn_tab");
        params.put("cli_res_id", String.valueOf(tabIndex));
        params.put("cli_res_name", IreaderApplication.getInstance()
                .getResources().getString(Z));
        params.put("act_type", "switch");
        BEvent.clickEvent(params,true,null);
    }

    /**
     * Tab点击事件统一入口
     * 根据当前模式（普通/免流/极速版）调用对应的Tab切换处理方法
     *
     * @param tabIndex Tab索引
     */
    public static void onTabClicked(int tabIndex) {
        // 免流模式或极速版模式使用独立的埋点逻辑
        if (FreeControl.getInstance().isCurrentFreeMode()
                || FreeControl.getInstance().isCurrentLiteMode()) {
            // Free and lite lists insert or drop welfare, category and live, so positions there
            // cannot be matched against fixed constants the way reportTabSelected does.
            reportFreeModeTabClick(tabIndex);
        } else {
            // 普通模式
            reportTabSelected(tabIndex);
        }
    }

    /**
     * 上报免流/极速版模式Tab点击埋点
     *
     * @param tabIndex Tab索引
     */
    public static void reportFreeModeTabClick(int tabIndex) {
        // Starts as the mine name because both mine branches below leave it unchanged.
        int clickedTabName = R.string.tab_me;
        // Tabs are told apart by the type of the tab at this position, since hidden tabs move the others.
        int type = tabIndex >= 0 && tabIndex < buildFreeModeTabs().size() ? buildFreeModeTabs().get(tabIndex).type : NO_SELECTION;
        // 书架Tab - 上报书架页面曝光与点击事件
        if (type == 0) {
            PageTracker.trackPage(1);
            BEvent.event("cl_read");
            clickedTabName = R.string.tab_bookshelf;
        } else if (type == 1) {
            // 书城Tab - 上报书城页面曝光与点击事件
            PageTracker.trackPage(6);
            BEvent.event("cl_selection");
            clickedTabName = R.string.tab_bookstore;
        } else if (type == TAB_CATEGORY_TYPE) {
            // 分类Tab - 上报分类页面曝光
            PageTracker.trackPage(7);
            clickedTabName = R.string.category;
        } else if (type == TAB_WELFARE_TYPE) {
            // 福利Tab - 上报福利页面曝光
            PageTracker.trackPage(9);
            clickedTabName = R.string.tab_welfare;
        } else if (LiveManager.getInstance().isLiveEnabled()) {
            if (type == TAB_LIVE_TYPE) {
                // 直播Tab - 上报直播页面曝光与点击事件
                PageTracker.trackPage(8);
                clickedTabName = R.string.tab_live;
                BEvent.event("cl_selection");
            } else if (type == TAB_MINE_TYPE) {
                PageTracker.trackPage(5);
                // 我的Tab - 上报个人中心曝光
                ArrayMap<String, String> mineMap = new ArrayMap<>();
                mineMap.put("page_type", "mine");
                mineMap.put("page_name", "我的首页");
                mineMap.put("cli_res_type", "show");
                BEvent.showEvent(mineMap,true,null);
            } else {
                clickedTabName = 0;
            }
        } else if (type == TAB_MINE_TYPE) {
            PageTracker.trackPage(5);
            ArrayMap<String, String> mineMap = new ArrayMap<>();
            mineMap.put("page_type", "mine");
            mineMap.put("page_name", "我的首页");
            mineMap.put("cli_res_type", "show");
            BEvent.showEvent(mineMap,true,null);
        } else {
            clickedTabName = 0;
        }
        // 构建fn_tab通用点击事件参数
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "tab_bar");
        params.put("cli_res_type", "fn_tab");
        params.put("cli_res_id", String.valueOf(tabIndex));
        params.put("cli_res_name", IreaderApplication.getInstance().getResources().getString(clickedTabName));
        params.put("act_type", "switch");
        BEvent.clickEvent(params,true,null);
    }

    /**
     * 构建免流模式Tab配置列表
     * 免流模式Tab：书架、书城、(福利)、(分类)、(直播)、我的
     *
     * @return 免流模式Tab列表
     */
    public static List<BookStoreBottomTab> buildFreeModeTabs() {
        // The list is built once, and the first build already happens during class loading through
        // freeTabCount. The mode, welfare, needGone and live flags are therefore read only then,
        // until resetFreeModeTabs clears the cache.
        if (freeModeTabs != null) {
            return freeModeTabs;
        }
        freeModeTabs = new ArrayList<>();
        // 书架Tab
        BookStoreBottomTab shelfTab = new BookStoreBottomTab();
        shelfTab.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        shelfTab.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        shelfTab.tabName = R.string.tab_bookshelf;
        shelfTab.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        shelfTab.type = 0;
        shelfTab.desc = "bookshelf_button";
        freeModeTabs.add(shelfTab);
        // 书城Tab
        BookStoreBottomTab storeTab = new BookStoreBottomTab();
        storeTab.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        storeTab.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        storeTab.tabName = R.string.tab_bookstore;
        storeTab.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        storeTab.type = 1;
        storeTab.desc = "bookstore_button";
        freeModeTabs.add(storeTab);
        // 免流模式下的福利Tab
        if (FreeControl.getInstance().isCurrentFreeMode()
                && FreeControl.getInstance().isShowWelfare() && !Util.needGone()) {
            BookStoreBottomTab welfareTab = new BookStoreBottomTab();
            welfareTab.tabIconNormal = R.drawable.main_tab_icon_welfare;
            welfareTab.tabIconSelected = R.drawable.main_tab_icon_welfare_p_new;
            welfareTab.tabName = R.string.tab_welfare;
            // 福利
            welfareTab.type = TAB_WELFARE_TYPE;
            welfareTab.desc = "welfare_button";
            freeModeTabs.add(welfareTab);
        }
        // 如果不需要隐藏分类Tab，添加分类
        if (!Util.needGone()) {
            BookStoreBottomTab categoryTab = new BookStoreBottomTab();
            categoryTab.tabIconNormal = R.drawable.main_tab_icon_classify_n_new;
            categoryTab.tabIconSelected = R.drawable.main_tab_icon_classify_p_new;
            categoryTab.tabName = R.string.category;
            // 分类
            categoryTab.type = TAB_CATEGORY_TYPE;
            categoryTab.desc = "categary_button";
            freeModeTabs.add(categoryTab);
        }
        // 直播Tab
        if (LiveManager.getInstance().isLiveEnabled()) {
            BookStoreBottomTab liveTab = new BookStoreBottomTab();
            liveTab.tabIconNormal = R.drawable.icon_main_tab_live_normal;
            liveTab.tabIconSelected = R.drawable.icon_main_tab_live;
            liveTab.tabName = R.string.tab_live;
            liveTab.type = TAB_LIVE_TYPE;
            liveTab.desc ="live_button";
            freeModeTabs.add(liveTab);
        }
        // 我的Tab
        BookStoreBottomTab mineTab = new BookStoreBottomTab();
        mineTab.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        mineTab.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        mineTab.tabName = R.string.tab_me;
        // Mine is always last. Example: free mode with welfare and live gives shelf, store,
        // welfare, category, live, mine, six tabs with mine at 5. needGone with live gives shelf,
        // store, live, mine, with mine at 3.
        mineTab.type = TAB_NORMAL_MINE_INDEX;
        mineTab.desc = "mine_button";
        freeModeTabs.add(mineTab);
        return freeModeTabs;
    }

    public static List<BookStoreBottomTab> buildNormalModeTabs() {
        // No reset method exists for this cache, so the normal layout is fixed from its first
        // build during class loading.
        if (normalModeTabs != null) {
            return normalModeTabs;
        }
        normalModeTabs = new ArrayList<>();
        // 书架Tab
        BookStoreBottomTab shelfTab = new BookStoreBottomTab();
        shelfTab.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        shelfTab.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        shelfTab.tabName = R.string.tab_bookshelf;
        shelfTab.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        shelfTab.type = 0;
        shelfTab.desc = "bookshelf_button";
        normalModeTabs.add(shelfTab);
        // 书城Tab
        BookStoreBottomTab storeTab = new BookStoreBottomTab();
        storeTab.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        storeTab.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        storeTab.tabName = R.string.tab_bookstore;
        storeTab.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        storeTab.type = 1;
        storeTab.desc = "bookstore_button";
        normalModeTabs.add(storeTab);
        // 如果不需要隐藏VIP相关内容，添加VIP Tab
        if (!Util.needGone()) {
            BookStoreBottomTab vipTab = new BookStoreBottomTab();
            vipTab.tabIconNormal = R.drawable.main_tab_icon_vip_n_new;
            vipTab.tabIconSelected = R.drawable.main_tab_icon_vip_p_new;
            vipTab.tabName = R.string.tab_vip;
            vipTab.type = 2; // VIP
            vipTab.desc = "vip_button";
            normalModeTabs.add(vipTab);
        }
        // 听书Tab
        if (!Util.needGone()) {
            BookStoreBottomTab listenTab = new BookStoreBottomTab();
            listenTab.tabIconNormal = R.drawable.main_tab_icon_voice_n_new;
            listenTab.tabIconSelected = R.drawable.main_tab_icon_voice_p_new;
            listenTab.tabName = R.string.tab_listenbook;
            listenTab.type = 3; // 听书
            listenTab.desc = "listenbook_button";
            normalModeTabs.add(listenTab);
        }
        // 我的Tab
        BookStoreBottomTab mineTab = new BookStoreBottomTab();
        mineTab.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        mineTab.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        mineTab.tabName = R.string.tab_me;
        // Type 4 equals TAB_MINE_TYPE, and the list position matches the type only in the full
        // five-tab layout.
        mineTab.type = 4;
        mineTab.desc = "mine_button";
        normalModeTabs.add(mineTab);
        return normalModeTabs;
    }

    /**
     * 创建频道Fragment的常用参数Bundle
     *
     * @param url              频道URL
     * @param channelName      频道名称
     * @param isMultiTab       是否为多Tab页面
     * @param isBookLibrary    是否为书库
     * @return 构建好的Bundle
     */
    public static Bundle createChannelBundle(String url, String channelName, boolean isMultiTab, boolean isBookLibrary) {
        // All channel tabs share these display flags and load their data only when visible. Only
        // the library flag, the multi-tab flag, the name and the URL vary by caller.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle", true);
        bundle.putBoolean("isShow", true);
        bundle.putBoolean("isShowTitlebar", true);
        bundle.putBoolean("isShowBackground", true);
        bundle.putBoolean("isHomePage", true);
        bundle.putBoolean("isBookLibrary", isBookLibrary);
        bundle.putBoolean("isMultiTab", isMultiTab);
        bundle.putString("channelName", channelName);
        bundle.putBoolean("loadDataOnVisible", true);
        // The common parameters are appended first, and the tracking parameter is joined after
        // them. Example: "p" becomes "p?pca=channel-visit", and "p?a=1" becomes
        // "p?a=1&pca=channel-visit".
        String jumpUrl = URL.appendURLParam(url);
        String joinStr = jumpUrl.contains("?") ? "&" : "?";
        jumpUrl += joinStr + "pca=channel-visit";
        bundle.putString("url", jumpUrl);
        return bundle;
    }

    /**
     * 创建福利Fragment的Bundle
     *
     * @return 福利页面Bundle
     */
    public static Bundle createWelfareBundle() {
        // Unlike a channel tab, welfare hides its title and title bar, skips the immersive
        // handling and loads right away instead of on visibility. It also sets
        // needHandleNviAgainMsg with an interval value of 1000.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle", false);
        bundle.putBoolean("isShow", true);
        bundle.putBoolean("isShowTitlebar", false);
        bundle.putBoolean("isShowBackground", true);
        bundle.putBoolean("isHomePage", true);
        bundle.putString("channelName",
                APP.getResources().getString(R.string.tab_welfare));
        bundle.putBoolean("needHandleImmersive", false);
        bundle.putBoolean("loadDataOnVisible", false);
        bundle.putBoolean("needHandleNviAgainMsg", true);
        bundle.putInt("handleNviAgainInterval", 1000);
        // The welfare page gets no pca parameter, because its URL comes from getFreeModeJumpUrl
        // rather than createChannelBundle.
        bundle.putString("url", getFreeModeJumpUrl());
        return bundle;
    }

    /**
     * 判断是否选中了书架Tab
     *
     * @return true表示书架Tab被选中
     */
    public static boolean isBookshelfSelected() {
        // Position 0 is the shelf in every list these builders produce, so this check holds in all
        // modes.
        return selectedTab == TAB_SHELF_INDEX;
    }

    public static boolean isBookstoreSelected() {
        // Position 1 is the store in every list, so this check, like the shelf check, does not
        // depend on mode.
        return selectedTab == TAB_STORE_INDEX;
    }

    // ==================== 判断当前选中Tab的方法 ====================
    /**
     * 判断是否选中了我的Tab
     *
     * @return true表示我的Tab被选中
     */
    public static boolean isMineSelected() {
        // Compares against a fixed 4 whatever the mode. When needGone puts the normal mine tab at
        // 2, or a free list moves it, this can be false while mine is showing.
        // isSelectedTabMatchingMode covers free and lite modes.
        return selectedTab == TAB_NORMAL_MINE_INDEX;
    }

    public static BaseFragment createTabFragment(int tab) {
        Bundle bundle;
        BaseFragment fragment = null;
        switch (tab) {
            case TAB_SHELF_INDEX: {
                fragment = new BookShelfFragment();
                break;
            }
            case TAB_STORE_INDEX: {
                // The store is first looked up as a routed plugin fragment. When the router
                // returns null, the same bundle is loaded in a WebFragment.
                String url = ActivityNavigator.getPluginPrefix("pluginwebdiff_bookstore") + "/BookStoreFragment";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_bookstore), true, true);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
                break;
            }
            case TAB_LISTEN_INDEX: {
                // style=1 is added before createChannelBundle appends the common and pca
                // parameters.
                String url = URL.URL_CHANNEL_LISTEN_BOOK + "&style=1";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_listenbook), true, false);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
                break;
            }
            case TAB_VIP_INDEX: {
                // Under needGone the normal list is shelf, store, mine, so position 2 must create
                // the mine page. The break leaves the switch before the vip URL is built.
                if (Util.needGone()) {
                    fragment = new MineFragment();
                    break;
                }
                String url = URL.URL_CHANNEL_VIP + "&style=1";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_vip), false, false);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
                break;
            }
            default: {
                fragment = new MineFragment();
                break;
            }
        }
        // Every branch leaves fragment non-null at this point. The router is then asked again,
        // this time by the class's route name, and passed the same arguments. A registered
        // replacement wins, otherwise the fragment built above is returned.
        String mineUrl = ActivityNavigator.toRouteName(fragment.getClass().getName());
        BaseFragment realFragment = ActivityNavigator.createFragment(mineUrl, fragment.getArguments());
        return realFragment != null ? realFragment : fragment;
    }

    /**
     * The mine tab's position differs per mode. In free or lite mode it is the last position of
     * the free-mode list. In normal mode it is 4. Returns true only when
     * selectedTab equals that position, so NO_SELECTION (-1) always gives false.
     */
    public static boolean isSelectedTabMatchingMode() {
        int expectedTab;
        if (FreeControl.getInstance().isCurrentLiteMode() || FreeControl.getInstance().isCurrentFreeMode()) {
            // Example: a free list of shelf, store, category, mine has size 4, so mine is expected
            // at 3.
            expectedTab = buildFreeModeTabs().size() - 1;
        } else {
            expectedTab = TAB_NORMAL_MINE_INDEX;
        }
        return selectedTab == expectedTab;
    }

    /**
     * Indices are checked in the order 0, 1, 3, 4, then 2. Under needGone, index 2 is handled with
     * index 4 and holds live when it is enabled; any unmatched index falls through to
     * MineFragment.
     */
    public static BaseFragment createFreeModeFragment(int tab) {
        Bundle bundle;
        BaseFragment fragment = null;
        // Each position is mapped to the tab buildFreeModeTabs places there. The welfare, needGone
        // and live flags are read anew on every call instead of from the cached list.
        if (tab == TAB_FREE_SHELF_INDEX) {
            fragment = new BookShelfFragment();
        } else if (tab == TAB_FREE_STORE_INDEX) {
            String url = ActivityNavigator.getPluginPrefix("pluginwebdiff_bookstore") + "/BookStoreFragment";
            bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_bookstore), true, true);
            fragment = ActivityNavigator.createFragment(url, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (tab == TAB_FREE_LISTEN_INDEX) {
            // With welfare shown, welfare takes index 2 and category moves to 3. Without welfare,
            // index 3 holds live when it is enabled and category is shown, otherwise mine.
            if (FreeControl.getInstance().isShowWelfare() && !Util.needGone()) {
                String url = URL.URL_ONLINE_CATEGORY + "&style=1";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.category), false, false);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
            } else if (LiveManager.getInstance().isLiveEnabled() && !Util.needGone()) {
                String url = ActivityNavigator.getPluginPrefix("pluginwebdiff_bookstore") + "/LiveTabFragment";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_live), false, false);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
            } else {
                fragment = new MineFragment();
            }
        } else if (tab == TAB_FREE_LIVE_INDEX || (tab == TAB_FREE_VIP_INDEX && Util.needGone())) {
            // Example: needGone with live on gives shelf, store, live, mine, so 2 is live.
            // Position 4 is live only in the six-tab welfare layout; otherwise it is mine or lies
            // past the end.
            if (LiveManager.getInstance().isLiveEnabled() && (tab == TAB_FREE_VIP_INDEX
                    || (FreeControl.getInstance().isShowWelfare() && !Util.needGone()))) {
                String url = ActivityNavigator.getPluginPrefix("pluginwebdiff_bookstore") + "/LiveTabFragment";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_live), false, false);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
            } else {
                fragment = new MineFragment();
            }
        } else if (tab == TAB_FREE_VIP_INDEX && !Util.needGone()) {
            // The welfare page goes straight into a WebFragment without a router lookup by URL.
            // The class-name lookup at the end still applies.
            if (FreeControl.getInstance().isShowWelfare()) {
                bundle = createWelfareBundle();
                fragment = WebFragment.newInstance(bundle);
            } else {
                String url = URL.URL_ONLINE_CATEGORY + "&style=1";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.category), false, false);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
            }
        } else {
            // Example: position 5, the last tab when welfare, category and live are all shown,
            // creates the mine page here.
            fragment = new MineFragment();
        }
        String mineUrl = ActivityNavigator.toRouteName(fragment.getClass().getName());
        // Same final router lookup by class route name as createTabFragment, so a registered
        // replacement of the class wins.
        BaseFragment realFragment = ActivityNavigator.createFragment(mineUrl, fragment.getArguments());
        return realFragment != null ? realFragment : fragment;
    }

    /**
     * 按书架、书城、分类、直播、我的顺序创建Tab对应的Fragment
     *
     * @param tab Tab索引
     * @return 对应的Fragment
     */
    public static BaseFragment createLiteModeFragment(int tab) {
        // The lite layout is fixed by position: 2 is category unless needGone hides it, live comes
        // next when enabled, and the remaining positions are mine.
        Bundle bundle;
        // Position 2 is tested for category before the live test, so without needGone category
        // wins and live moves to 3.
        BaseFragment fragment = null;
        if (tab == 0) {
            fragment = new BookShelfFragment();
        } else if (tab == 1) {
            String url = ActivityNavigator.getPluginPrefix("pluginwebdiff_bookstore") + "/BookStoreFragment";
            bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_bookstore), true, true);
            fragment = ActivityNavigator.createFragment(url, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (tab == 2 && !Util.needGone()) {
            String url = URL.URL_ONLINE_CATEGORY + "&style=1";
            bundle = createChannelBundle(url, APP.getResources().getString(R.string.category), false, false);
            fragment = ActivityNavigator.createFragment(url, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (tab == (Util.needGone() ? 2 : 3)) {
            if (LiveManager.getInstance().isLiveEnabled()) {
                String url = ActivityNavigator.getPluginPrefix("pluginwebdiff_bookstore") + "/LiveTabFragment";
                bundle = createChannelBundle(url, APP.getResources().getString(R.string.tab_live), false, false);
                fragment = ActivityNavigator.createFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
            } else {
                fragment = new MineFragment();
            }
        } else {
            // Positions past live, such as 4 with category and live shown, fall here and create
            // the mine page.
            fragment = new MineFragment();
        }
        String mineUrl = ActivityNavigator.toRouteName(fragment.getClass().getName());
        BaseFragment realFragment = ActivityNavigator.createFragment(mineUrl, fragment.getArguments());
        return realFragment != null ? realFragment : fragment;
    }

    /**
     * 清除免流模式Tab配置缓存，下次获取时重新构建
     */
    public static void resetFreeModeTabs() {
        // Only the free cache is cleared, so the next buildFreeModeTabs call reads the current
        // flags. freeTabCount keeps its value from class load, and the normal cache is untouched.
        if (freeModeTabs != null) {
            freeModeTabs = null;
        }
    }

    /**
     * Fragment切换后的回调处理
     *
     * @param fragment  当前显示的Fragment
     * @param channelName 频道名称
     * @param tab       当前选中的Tab索引
     */
    public static void onFragmentTabChanged(BaseFragment fragment, String channelName, int tab) {
    }

    /**
     * 底部Tab配置实体类
     * 定义每个Tab的图标、名称、类型等属性
     */
    public static class BookStoreBottomTab implements Serializable {
        /**
         * Tab未选中图标资源ID
         */
        public int tabIconNormal;
        /**
         * Tab选中图标资源ID
         */
        public int tabIconSelected;
        /**
         * Tab名称资源ID
         */
        public int tabName;
        /**
         * Tab对应的URL
         */
        public String tabUrl;
        /**
         * Tab类型（用于业务区分）
         */
        public int type;
        /**
         * Tab描述标识
         */
        public String desc;

        /**
         * 类型为直播(TAB_LIVE_TYPE)且直播功能已开启时返回true
         *
         * @return 是否为直播Tab
         */
        public boolean isTabLive() {
            // Both conditions must hold, so a live-typed tab still cached after live was switched
            // off reports false.
            return type == TAB_LIVE_TYPE && LiveManager.getInstance().isLiveEnabled();
        }
    }
}
