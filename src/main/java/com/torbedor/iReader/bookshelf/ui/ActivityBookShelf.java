/*
 * The screen is built in code: a weighted content frame, a divider and a 56dp tab bar. buildTabs
 * must run before selectTab, because selectTab bounds-checks against mTabs and restyles the views
 * that buildTabs made. Each tab page is a fragment tagged with TAG_TAB plus its index. It is added
 * on the first visit and afterwards only hidden or shown, so a page keeps its state between
 * switches. The selected index is kept both here and in MainTabConfig.selectedTab, and is saved
 * across restarts. The app's messages go to the visible page before the base activity.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig.BookStoreBottomTab;
import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

import java.util.List;

import app.bookshelf.LaunchRouter;
import app.delayed.DelayedRunnableManager;
import app.shelf.ShortcutHelper;

/**
 * The home screen that the start opens: the page of the selected tab above the bottom tab bar.
 * The tabs and their pages come from MainTabConfig, for the mode FreeControl gives (normal, free
 * or lite); the shelf tab is selected at start, which also puts the app's shortcut on the home
 * screen once. A book that a download put on the shelf shows at once, and opens when a tap on the
 * shelf asked for it.
 */
public class ActivityBookShelf extends ActivityBase {
    /**
     * True from onCreate until onDestroy; volatile so that reads from other threads see the latest
     * value.
     */
    public static volatile boolean isRunning;
    /**
     * A page's tag is this prefix plus its tab index, for example "main_tab_0". selectTab and
     * getCurrentFragment find pages only through it.
     */
    private static final String TAG_TAB = "main_tab_";

    public FrameLayout mContent;
    public LinearLayout mTabBar;
    public List<BookStoreBottomTab> mTabs;
    /**
     * Stays NO_SELECTION until the first selectTab with an index in range.
     */
    public int mSelectedTab = MainTabConfig.NO_SELECTION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mContent = new FrameLayout(this);
        mContent.setId(R.id.main_content);
        // Height 0 with weight 1 gives the content frame all the height left after the 1px divider
        // and the tab bar.
        root.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        View divider = new View(this);
        divider.setBackgroundResource(R.color.main_tab_divider);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mTabBar = new LinearLayout(this);
        mTabBar.setId(R.id.main_tab_bar);
        mTabBar.setOrientation(LinearLayout.HORIZONTAL);
        mTabBar.setBackgroundResource(R.color.main_tab_bar_bg);
        root.addView(mTabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(56)));
        setContentView(root);
        // Must come before selectTab, which reads mTabs and the tab views made here.
        buildTabs();
        int tab = MainTabConfig.TAB_SHELF_INDEX;
        // After a restore, the tab saved in onSaveInstanceState is used, or the shelf tab if none
        // was saved. The fragment manager brings back the tagged pages, so selectTab shows them
        // instead of adding new ones.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("selectedTab", tab);
        }
        selectTab(tab);
        // Only on a fresh start, so a restore does not route the launch intent again or repeat the
        // shortcut call.
        if (savedInstanceState == null) {
            // The link or file that the app was opened with, as WelcomeActivity passed it on.
            LaunchRouter.routeIntent(this, getIntent());
            ShortcutHelper.getInstance().createShortcut(this);
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        // 116: the chapter update check (BookUpdateChecker) ended; the shelf shows the new marks.
        if (msg.what != CloudDownload.MSG_BOOK_ADDED && msg.what != 116) {
            // Every other message goes to the base activity's handling.
            super.onHandleMessage(msg);
            return;
        }
        // Each shelf page whose view currently exists is reloaded; a page without a view is
        // skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookShelfFragment && fragment.getView() != null) {
                ((BookShelfFragment) fragment).reload();
            }
        }
        // A page opens only on MSG_BOOK_ADDED, and only when the file exists. On 116, or when the
        // file is missing, APP.openBookPath is left as it is.
        String path = APP.openBookPath;
        if (msg.what == CloudDownload.MSG_BOOK_ADDED && path != null && FILE.isExist(path)) {
            APP.clearBookStatus();
            LaunchRouter.openLocalFile(this, path);
        }
    }

    public boolean isFreeOrLiteMode() {
        return FreeControl.getInstance().isCurrentFreeMode() || FreeControl.getInstance().isCurrentLiteMode();
    }

    /** One tab view (icon over name) per tab of the current mode. */
    public void buildTabs() {
        // Free and lite mode share one tab list; createTabFragment decides which page each tab
        // gets.
        mTabs = isFreeOrLiteMode() ? MainTabConfig.buildFreeModeTabs() : MainTabConfig.buildNormalModeTabs();
        // Clearing first lets a second call rebuild the bar instead of appending a duplicate set.
        mTabBar.removeAllViews();
        for (int i = 0; i < mTabs.size(); i++) {
            final int index = i;
            BookStoreBottomTab tab = mTabs.get(i);
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setContentDescription(tab.desc);
            ImageView icon = new ImageView(this);
            icon.setImageResource(tab.tabIconNormal);
            item.addView(icon, new LinearLayout.LayoutParams(dip(24), dip(24)));
            TextView name = new TextView(this);
            name.setText(tab.tabName);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            name.setGravity(Gravity.CENTER);
            item.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // A tap on the tab that is already selected does nothing. Otherwise MainTabConfig is
            // told about the click before the switch.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index != mSelectedTab) {
                        MainTabConfig.onTabClicked(index);
                        selectTab(index);
                    }
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the bar.
            mTabBar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /** Marks the tab selected and shows its page, made once per tab by MainTabConfig. */
    public void selectTab(int index) {
        // An index that the current tab list lacks, such as one saved under a mode with more tabs,
        // is ignored and the previous selection stays.
        if (index < 0 || index >= mTabs.size()) {
            return;
        }
        mSelectedTab = index;
        MainTabConfig.selectedTab = index;
        // This relies on buildTabs having made exactly one child per entry of mTabs, with the icon
        // as child 0 and the name as child 1.
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) mTabBar.getChildAt(i);
            BookStoreBottomTab tab = mTabs.get(i);
            boolean selected = i == index;
            item.setSelected(selected);
            ((ImageView) item.getChildAt(0)).setImageResource(selected ? tab.tabIconSelected : tab.tabIconNormal);
            ((TextView) item.getChildAt(1)).setTextColor(getResources().getColor(
                    selected ? R.color.main_tab_text_selected : R.color.main_tab_text_normal));
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment page = manager.findFragmentByTag(TAG_TAB + index);
        // Only tab pages, found by their tag prefix, are hidden; other fragments are left
        // untouched.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment != page && fragment.getTag() != null && fragment.getTag().startsWith(TAG_TAB)) {
                transaction.hide(fragment);
            }
        }
        // The first visit creates and adds the page; later visits only show the page that was
        // kept.
        if (page == null) {
            page = createTabFragment(index);
            transaction.add(R.id.main_content, page, TAG_TAB + index);
        } else {
            transaction.show(page);
        }
        // commitNow runs the transaction at once, so the page is attached before
        // onFragmentTabChanged is called. The state-loss variant does not throw after the state
        // has been saved; the change is then not saved.
        transaction.commitNowAllowingStateLoss();
        // The cast holds because every page under a tab tag comes from createTabFragment, which
        // returns a BaseFragment.
        MainTabConfig.onFragmentTabChanged((BaseFragment) page, getString(mTabs.get(index).tabName), index);
    }

    public BaseFragment createTabFragment(int index) {
        // Free mode is checked first, so it wins if both modes report true.
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            return MainTabConfig.createFreeModeFragment(index);
        }
        if (FreeControl.getInstance().isCurrentLiteMode()) {
            return MainTabConfig.createLiteModeFragment(index);
        }
        return MainTabConfig.createTabFragment(index);
    }

    /** The page of the selected tab. */
    public Fragment getCurrentFragment() {
        // Returns null when no page has been added under the selected index.
        return getSupportFragmentManager().findFragmentByTag(TAG_TAB + mSelectedTab);
    }

    /** The app's messages go first to the page of the selected tab. */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        Fragment page = getCurrentFragment();
        // The page consumes the message by returning true; otherwise the base activity handles it.
        if (page instanceof BaseFragment && ((BaseFragment) page).handleMessage(msg)) {
            return true;
        }
        return super.handleMessage(msg);
    }

    private int dip(int value) {
        // Converts dp to pixels, rounded to the nearest pixel: at density 1.33, 24dp gives 31.92 +
        // 0.5, which truncates to 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the key that onCreate reads back.
        outState.putInt("selectedTab", mSelectedTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
        LaunchRouter.routeIntent(this, intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Work that the start put off until the home screen shows.
            DelayedRunnableManager.getInstance().runGroup(DelayedRunnableManager.groupIdBookshelfWindowFocus);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // The shared selection is cleared only if it still holds this activity's index; a
        // different value set elsewhere in the meantime stays.
        if (MainTabConfig.selectedTab == mSelectedTab) {
            MainTabConfig.selectedTab = MainTabConfig.NO_SELECTION;
        }
    }
}
