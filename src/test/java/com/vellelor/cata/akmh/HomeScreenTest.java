/*
 * Starts the app from the launcher through AppHost, agrees to the privacy dialog and checks the
 * bottom tab bar of the home screen in each mode. For each tab it checks which fragment is shown,
 * the URL that fragment's web view loaded and the page number PageTracker records. Each mode is
 * written through SPHelper before startHome, so the bar is built in that mode. The free-mode tests
 * also download and install the bookstore plugin from its zip first. tapTab clicks a tab, lets the
 * main looper run and checks that the tab is selected before it returns the current fragment.
 */
package com.vellelor.cata.akmh;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.PageTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /** From the launcher: agree to the privacy dialog and run until the home screen shows. */
    private ActivityBookShelf startHome() {
        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        // The cast fails with ClassCastException if anything other than the shelf activity is in
        // front.
        return (ActivityBookShelf) host.current();
    }

    private Fragment tapTab(ActivityBookShelf home, int index) {
        home.mTabBar.getChildAt(index).performClick();
        // Runs the work queued on the main looper, so the click has taken effect before the
        // selected state and the current fragment are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.mTabBar.getChildAt(index).isSelected());
        return home.getCurrentFragment();
    }

    private String loadedUrl(Fragment page) {
        // Robolectric's shadow records the last URL given to the web view. This needs a page whose
        // view holds R.id.web_view.
        return shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void homeShowsTheTabsWithTheShelfSelectedAndTappingATabSwitchesThePage() {
        ActivityBookShelf home = startHome();

        // The default mode has five tabs, and each label must appear among the texts on screen.
        assertEquals(5, home.mTabBar.getChildCount());
        assertTrue(host.texts().containsAll(java.util.Arrays.asList(
                home.getString(R.string.tab_bookshelf), home.getString(R.string.tab_bookstore),
                home.getString(R.string.tab_vip), home.getString(R.string.tab_listenbook), home.getString(R.string.tab_me))));
        assertTrue(home.mTabBar.getChildAt(0).isSelected());
        assertTrue(home.getCurrentFragment() instanceof BookShelfFragment);
        // MainTabConfig's selection state must agree with the selected shelf tab.
        assertTrue(MainTabConfig.isBookshelfSelected());

        Fragment store = tapTab(home, MainTabConfig.TAB_STORE_INDEX);
        assertTrue(store instanceof WebFragment);
        assertTrue(store.isVisible());
        // The store page loads the online homepage with a channel-visit parameter at the end and
        // records page 6.
        assertTrue(loadedUrl(store).startsWith(URL.URL_ONLINE_HOMEPAGE));
        assertTrue(loadedUrl(store).endsWith("pca=channel-visit"));
        assertEquals(6, PageTracker.currentPage);

        Fragment vip = tapTab(home, MainTabConfig.TAB_VIP_INDEX);
        assertTrue(loadedUrl(vip).startsWith(URL.URL_CHANNEL_VIP + "&style=1"));
        // Once the VIP tab is shown, the store fragment is no longer visible.
        assertFalse(store.isVisible());

        assertTrue(tapTab(home, MainTabConfig.TAB_NORMAL_MINE_INDEX) instanceof MineFragment);
        assertTrue(MainTabConfig.isMineSelected());
        assertTrue(tapTab(home, MainTabConfig.TAB_SHELF_INDEX) instanceof BookShelfFragment);
    }

    @Test
    public void liteModeReportsTheCategoryTabWhereverItSits() {
        // Lite mode builds four tabs, so the indices used here differ from those in the default
        // layout.
        SPHelper.getInstance().setInt(FreeControl.KEY_MODE, FreeControl.MODE_LITE);
        ActivityBookShelf home = startHome();

        // shelf, store, category, mine: category sits at 2, not at the free list's 3.
        assertEquals(4, home.mTabBar.getChildCount());
        Fragment category = tapTab(home, 2);
        // Category records page 7 and Mine records page 5, whatever index they have in this
        // layout.
        assertEquals(7, PageTracker.currentPage);
        assertTrue(loadedUrl(category).startsWith(URL.URL_ONLINE_CATEGORY + "&style=1"));
        assertTrue(tapTab(home, 3) instanceof MineFragment);
        assertEquals(5, PageTracker.currentPage);
    }

    @Test
    public void freeModeShowsWelfareAndLiveAndOnlyTheLiveTabIsLive() throws Exception {
        SPHelper.getInstance().setInt(FreeControl.KEY_MODE, FreeControl.MODE_FREE);
        SPHelper.getInstance().setBoolean(FreeControl.KEY_SHOW_WELFARE, true);
        // The live tab is switched on through its raw preference key.
        SPHelper.getInstance().setBoolean("live_switch", true);
        // The bookstore plugin is written as a download with its meta JSON and then installed from
        // the zip. Installing must succeed before the home screen is built.
        AppHost.downloadPlugin("pluginwebdiff_bookstore", "{'name':'pluginwebdiff_bookstore','mainClass':'Store','version':1}");
        assertTrue(PluginFactory.createPlugin("pluginwebdiff_bookstore").installFromZip());
        ActivityBookShelf home = startHome();

        // shelf, store, welfare, category, live, mine
        assertEquals(6, home.mTabs.size());
        // Of the last two tabs, only the one at index 4 reports itself as live.
        assertTrue(home.mTabs.get(4).isTabLive());
        assertFalse(home.mTabs.get(5).isTabLive());
        Fragment welfare = tapTab(home, 2);
        assertEquals(9, PageTracker.currentPage);
        // The welfare page loads exactly the free-mode jump URL and records page 9.
        assertEquals(MainTabConfig.getFreeModeJumpUrl(), loadedUrl(welfare));
        tapTab(home, 5);
        // Selecting the last tab, Mine, leaves the selected tab matching the current mode.
        assertTrue(MainTabConfig.isSelectedTabMatchingMode());
    }

    @Test
    public void freeModeWithoutWelfareShowsTheMinePageOnTheLastTab() throws Exception {
        SPHelper.getInstance().setInt(FreeControl.KEY_MODE, FreeControl.MODE_FREE);
        SPHelper.getInstance().setBoolean("live_switch", true);
        AppHost.downloadPlugin("pluginwebdiff_bookstore", "{'name':'pluginwebdiff_bookstore','mainClass':'Store','version':1}");
        assertTrue(PluginFactory.createPlugin("pluginwebdiff_bookstore").installFromZip());
        ActivityBookShelf home = startHome();

        // shelf, store, category, live, mine
        assertEquals(5, home.mTabs.size());
        assertTrue(home.mTabs.get(3).isTabLive());
        assertTrue(tapTab(home, 4) instanceof MineFragment);
        assertTrue(MainTabConfig.isSelectedTabMatchingMode());
    }

    @Test
    public void theWelfareTabIsReportedAfterTheWelfareSwitchTurnsOff() {
        SPHelper.getInstance().setInt(FreeControl.KEY_MODE, FreeControl.MODE_FREE);
        SPHelper.getInstance().setBoolean(FreeControl.KEY_SHOW_WELFARE, true);
        ActivityBookShelf home = startHome();

        // The switch is turned off only after the home screen is built. Tapping index 2 still
        // records the welfare page number 9.
        SPHelper.getInstance().setBoolean(FreeControl.KEY_SHOW_WELFARE, false);
        tapTab(home, 2);
        assertEquals(9, PageTracker.currentPage);
    }
}
