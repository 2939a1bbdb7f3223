/*
 * Shows a cartoon book as either a horizontal pager or a vertical list, both filled from the same
 * chapter data. updateContentView switches between the two and carries the reading position across
 * with indexOfChapter. bookController holds the read chapter and page indices, and layout
 * switching, page restoring, offline tips and the DRM dialog all read them. Dialog callbacks
 * report the user's choice through BEvent and then change network permission or reload a chapter.
 * Public static accessors hand fields and instance methods to other classes, so much of this state
 * is shared and changed from outside.
 */
package com.torbedor.iReader.cartoon.ui;
import android.content.BroadcastReceiver;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;
import java.util.List;
import java.util.Map;

import bookcheck.BookChecker;
import cartoon.CartoonBook;
import cartoon.CartoonChapterInfo;
import cartoon.CartoonUtil;
import chapter.CartoonActionCallback;
import chapter.CartoonDownloadManager;
import chapter.ChapterController;
import drm.DrmChapterRegistry;
import reader.ReadController;
import readtask.ReadTask;
import report.PageReporter;
import text.StringUtil;
import app.danmu.CartoonToolbarController;
import vip.VipUrls;
import web.WebLauncher;

/**
 * Implements CartoonActionCallback and CartoonSaleView.SaleListener, so chapter and sale events
 * arrive here; fields are public so the static helpers and anonymous listeners can reach them.
 */
public class ActivityCartoon extends ActivityCartoonDownloadBase implements CartoonActionCallback
        , CartoonSaleView.SaleListener {
    public CartoonViewPager viewPager;
    public DanmuInfoView danmuInfoView;
    public CartoonPageView pageView;
    public CartoonListView listView;
    /**
     * Set by locateCurrentPage to the visible child whose page index matches chapterInfo.pageIndex
     * after a vertical scroll settles.
     */
    public CartoonPageView pageView2;
    public CartoonInfoView infoView;
    /**
     * Created lazily the first time pager mode is chosen in updateContentView, then reused on
     * later switches.
     */
    public CartoonPagerAdaper pagerAdapter;
    /**
     * Created lazily the first time list mode is chosen, then reused.
     */
    public CartoonDownloadManager listAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public boolean isPaused;
    public boolean needRefresh;
    public WindowCartoonRead cartoonReadWindow;
    public CartoonBook bookController;
    /**
     * Keyed by chapter index; restoreCurrentPage looks up the entry for the book's read chapter.
     */
    public SparseArray<CartoonPaintHead> paintHeads;
    public BroadcastReceiver receiver;
    /**
     * Shown as the info tip when the current chapter has no paint file on disk; forced to a
     * non-null value before use.
     */
    public String bookKey;
    public GuideUI guideUi;
    public CartoonToolbarController bottomMenu;
    public CartoonChapterInfo chapterInfo;
    public ReadDuration readDuration;
    /**
     * True only when DRM status 3 reduced the dialog to one button; reset to false each time the
     * DRM dialog is built.
     */
    public boolean drmSingleButton;
    public ReadTask.Callback readTaskCallback;
    public boolean orientationLocked;
    public View anchorView;
    public ReadTask.State readTaskState;
    public long openTime;
    public boolean isRestored;
    public Runnable pendingRunnable;
    public ReadController.Listener readListener;
    public boolean pageDirty;
    public int cartoonType = -1;
    /**
     * One observable shared by both adapters, so observers get page events in either reading mode.
     */
    public CartoonObservable pageObservable = new CartoonObservable();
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
            viewPager.setOverScrollListener(mChapterEdgeListener);
        }

        if (listView == null) {
            listView = (CartoonListView) findViewById(R.id.cartoon_content_lv);
            listView.setOverScrollListener(mChapterEdgeListener);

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
        ChapterController controller = (viewPager != null && viewPager.getVisibility() == View.VISIBLE)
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
                    pagerAdapter = new CartoonPagerAdaper(getApplicationContext(), bookController, pageEventListener);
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
                    listAdapter = new CartoonDownloadManager(getApplicationContext(), bookController, pageEventListener);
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
        ViewGroup group = getCurrentPageGroup();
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
                setCurrentPageView((CartoonPageView) listView.getChildAt(listView.getFirstVisiblePosition()));
            }
        } else {
            // 上下滚动动作结束
            int childCount = group.getChildCount();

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
        if (paintPage == null || paintPage.paint == null) {
            return;
        }
        // A negative page index is clamped, e.g. -1 becomes 0.
        danmuInfoView.setDanmuPosition(Math.max(paintPage.getPageIndex(), 0));
    }

    private void updateReadProgress(CartoonPaintPage paint) {
        // Updates run only while mControl reports window 900000000 as showing and a read window
        // and painted page exist.
        if (!mControl.isShowing(900000000)
                || paint == null || paint.paint == null
                || null == cartoonReadWindow) {
            return;
        }
        cartoonReadWindow.setRemindVisible(View.VISIBLE);
        // Passes the page count, 1 and the current page number, then the same pair as a
        // percentage, e.g. page 3 of 20.
        cartoonReadWindow.setProgressParam(paint.paint.getPageSize(), 1, paint.pageNo);
        cartoonReadWindow.setChapName(paint.paint.mChapName);
        cartoonReadWindow.setPagePercent(paint.pageNo, paint.paint.getPageSize());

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
        if (book.currentChapterId != chapterId) {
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
                        WebLauncher.open(ActivityCartoon.this, url, false, false);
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
}
