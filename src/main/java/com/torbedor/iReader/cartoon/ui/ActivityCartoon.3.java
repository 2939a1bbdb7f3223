/*
 * Reader screen for cartoon books. It keeps the paging and list views, the info, danmu and
 * night-shadow views, the book controller, and a SparseArray of paint heads keyed by chapter
 * index. A dynamic broadcast receiver sends clock and battery updates to the info view. The
 * read-menu window drives seeking and previous, next and reset jumps through callLoadRect or
 * callLoadPage. refreshAfterChange then moves either the ViewPager (page mode) or the ListView
 * (list mode) to match the new position and saves it on the book controller. The circle
 * recent-count request runs at most once per book every twelve hours.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.SparseArray;
import android.view.View;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.net.HttpChannel;
import cartoon.CartoonChapterInfo;
import cartoon.CartoonBook;
import cartoon.CartoonUtil;

import chapter.ChapterController;
import chapter.CartoonListAdapter;
import chapter.CartoonActionCallback;

import app.order.CartoonDownloader;

import marker.CartoonMarker;

import feature.CartoonSwitch;

import danmu.CartoonDanmuManager;

import http.HttpEvent;
import http.HttpEventListener;

import login.LoginHelper;

import stat.EventTracker;

import org.json.JSONObject;

public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback,
        CartoonSaleView.SaleListener {
    public static final String TAG = "ActivityCartoon";
    public static final int REFRESH_RETRY_COUNT = 2;
    public static final int REFRESH_SEEK = 1;
    public static final int REFRESH_PAGE = 2;
    public CartoonViewPager viewPager;
    public DanmuInfoView danmuInfoView;
    public CartoonListView listView;
    public CartoonPageView pageView;
    public CartoonInfoView infoView;
    public CartoonPagerAdaper pagerAdapter;
    public CartoonListAdapter listAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public boolean nightMode;
    public int currentIndex;
    public boolean hasPendingInfo;
    public boolean isSwitching;
    public boolean isReading;
    public int displayMode;
    public WindowCartoonRead cartoonReadWindow;
    public CartoonBook bookController;
    /**
     * Keyed by chapter index. The menu's previous and next handlers test a key with indexOfKey to
     * choose between callLoadRect, when the chapter's head is already present, and callLoadPage,
     * when it is not.
     */
    public SparseArray<CartoonPaintHead> paintHeads;
    public BroadcastReceiver receiver;
    public boolean isLocked;
    public CartoonChapterInfo chapterInfo;
    /**
     * Created lazily by ensurePaintConfig and reused after that.
     */
    public CartoonMarker downloadController;
    public boolean danmuOpen;
    /**
     * Only its expireTime, in seconds, is read here, by isTrialActive.
     */
    public CartoonDanmuManager.CartoonDanmuListener chapterItem;
    public boolean canShowLoadError = true;
    public boolean isDanmuVisible = false;
    /**
     * Starts at -1 and is passed to CartoonHelper.isPageMode together with displayMode and the
     * orientation.
     */
    public int cartoonType = -1;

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
                    callTrackPage(ActivityCartoon.this, "reading", getBookController(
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
                    callRefreshDanmu(ActivityCartoon.this);
                }
            }
        });
    }

    private void ensurePaintConfig() {
        // Needs bookController to be set. Once downloadController exists, later calls do nothing,
        // even if the chapter has changed since.
        if (downloadController == null && bookController != null) {
            int chapterIndex = bookController.chapterIndex;
            downloadController = new CartoonMarker(28, Util.getIntValue(this.bookController.getBookId()), chapterIndex, 0, 0.0F, 0.0F);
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
                callLoadRect(ActivityCartoon.this, 1, getBookController(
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
                        callLoadRect(ActivityCartoon.this, 1, readPosition[0], readPosition[1], 0);
                    }
                } else if (tag.equalsIgnoreCase("Pre")) {
                    setFlagLoaded(ActivityCartoon.this,true);
                    // Before moving, the page at the current read position is looked up through
                    // the chapter helper and reported through callPageChanged.
                    ChapterController adapter = callCreateHelper(ActivityCartoon.this);
                    if (adapter != null) {
                        int position = adapter.getPosition(getBookController(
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
                        callLoadRect(ActivityCartoon.this, 1, chapterIndex, 1,0);
                    }else{
                        callLoadPage(ActivityCartoon.this,chapterIndex,11);
                    }
                } else if (tag.equalsIgnoreCase("Next")) {
                    setFlagLoaded(ActivityCartoon.this,true);
                    ChapterController adapter = callCreateHelper(ActivityCartoon.this);
                    if (adapter != null) {
                        int position = adapter.getPosition(getBookController(
                                ActivityCartoon.this).getReadChapterIndex(), getBookController(
                                ActivityCartoon.this).getReadPageIndex());
                        CartoonPaintHead.CartoonPaintPage page = adapter.get(position);
                        callPageChanged(ActivityCartoon.this, page);
                    }
                    // Mirrors "Pre" with the next chapter, and also sends the "CLI_chapter_switch"
                    // event with source "ReadMenu".
                    int chapterIndex = getBookController(ActivityCartoon.this).getReadChapterIndex() + 1;
                    if (getPaintHeads(ActivityCartoon.this).indexOfKey(chapterIndex) >= 0) {
                        callLoadRect(ActivityCartoon.this, 1, chapterIndex, 1,0);
                    }else{
                        callLoadPage(ActivityCartoon.this,chapterIndex,11);
                    }
                    CartoonDownloader.getInstance().onEvent("CLI_chapter_switch",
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
            ChapterController adapter = getCurrentChapterAdapter();
            int chapterOffset = adapter.getPosition(chapterIndex, pageIndex);
            if (CartoonHelper.isPageMode(cartoonType, displayMode, isScreenPortrait())) {
                // When the target already equals the pager's current item, the pager is first
                // placed on the page of the saved read position and then on the target. The target
                // is therefore set from a different item.
                if (chapterOffset == viewPager.getCurrentPosition()) {
                    String lastBookPosition = bookController.getReadPosition();
                    int pager = adapter.getPosition(bookController.getChapterIndexOf(lastBookPosition), bookController.getPageIndexOf(lastBookPosition));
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
                        getToolbarController(ActivityCartoon.this).setVisibleItemCount(getListView(ActivityCartoon.this).getChildCount());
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
                        getToolbarController(ActivityCartoon.this).setVisibleItemCount(getListView(ActivityCartoon.this).getChildCount());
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
                scrollPageUp();
                break;

            case 910024:
                scrollPageDown();
                break;
            default:
                break;
        }
    }
}
