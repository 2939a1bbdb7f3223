/*
 * An Android screen that shows a cartoon's chapter list and its bookmarks as two pages of a tabbed
 * view pager. onCreate reads the cartoon id and reading chapter from the intent, builds both pages
 * in code, wires the tabs, then starts a ChapterDownloadTask whose listener posts message codes
 * that handleMessage routes into showChapters. The bookmark page is filled from the local
 * database, and its long-press menu deletes one mark or clears all of them, updating the cloud
 * note cache, the database and the adapter in that order. cartoonId, readingChapterId and
 * currentPage are shared by the callbacks, and parseIntent must run before initViews.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stat.EventTracker;

import cartoon.PaintDownloadListener;
import cartoon.ChapterDownloadTask;
import cartoon.CartoonUtil;

import app.cartoon.download.PaintHeadCache;

import adapter.ChapterAdapter;
import adapter.MarkAdapter;

import app.cartoon.download.CartoonChapterManager;

import app.cloud.NoteCloudManager;
import app.cloud.BookInfoParser;

import app.order.CartoonDownloader;

import common.StringUtil;

/**
 * The screen's visual state lives in public fields set up once in initViews; later callbacks only
 * toggle visibility or swap adapter data.
 */
public class ActivityCartoonChapters extends ActivityCartoonDownloadBase {

    // 所有页
    public ArrayList<View> pageViews;

    // 章节页
    public View loadingView;
    /**
     * Chapter page: a frame stacking the chapter list, the bottom-right download icon and the
     * loading overlay, in that order.
     */
    public FrameLayout listPage;
    public ListView chapterList;
    /**
     * Stays GONE until showChapters has a non-empty chapter list, so the download menu cannot be
     * opened before chapters exist.
     */
    public FrameLayout downloadIcon;
    /**
     * Badge on the download icon showing CartoonChapterManager's download count for this cartoon;
     * refreshed on resume, after chapters load and after each download result.
     */
    public UIPointFrameLayout downloadPointLayout;
    public ChapterAdapter chapterAdapter;
    // 书签页
    public FrameLayout markContainer;
    /**
     * Created only when the book already has bookmarks at creation time; otherwise it stays null
     * and the mark page shows the empty state.
     */
    public ListView markList;
    /**
     * Null when the cartoon has no BookItem row in the database.
     */
    public List<BookMark> bookMarks;
    /**
     * Built together with markList, so it is null whenever markList is.
     */
    public MarkAdapter markAdapter;

    // 适配器
    public ChapterPagerAdapter pagerAdapter;

    // 分页条
    public SlidingTabStrip tabStrip;
    // 切换View
    public ZYViewPager viewPager;

    // 作品id
    public String cartoonId;
    // 作品名字
    public String bookName;
    // 当前正在阅读的章节id
    public int readingChapterId;
    // 当前页码
    public int currentPage;
    public int selectedTab;

    /**
     * 15 dip converted to pixels for the current screen density in onCreate.
     */
    public int pixelPadding;
    public View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoon_chapter_layout);

        // The header background follows the theme, so onThemeChanged sets it again.
        headerView = findViewById(R.id.ll_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_cartoon_chapter_tab);
        viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);

        // Converted with the application context, for example 15 dip at density 2.0 gives 30 px.
        pixelPadding = Util.dipToPixel2(getApplicationContext(), 15);
        
        // Must come before initViews, which parses cartoonId as an int and hands readingChapterId
        // to the chapter adapter.
        parseIntent(getIntent());
        initViews();
        // Relies on pagerAdapter having been built by initViews.
        setupTabs();
        
        // The spinner covers the list until the task reports back; the same four steps are
        // repeated by the retry tap in showLoadError.
        showLoading();
        ChapterDownloadTask task = new ChapterDownloadTask(new ChapterDownloadTask.ChapterTaskParams(true, false, cartoonId));
        task.setListener(downloadListener);
        task.start();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // The activity is reused, so only the intent fields, the highlighted chapter and the
        // scroll position are refreshed; the chapter data is not reloaded.
        super.onNewIntent(intent);
        parseIntent(intent);
        chapterAdapter.setReadingChapterId(readingChapterId);
        chapterAdapter.notifyDataSetChanged();
        // Puts the reading chapter's row one third of the list's height from the top, for example
        // 300 px down in a 900 px tall list.
        chapterList.setSelectionFromTop(rowOf(readingChapterId), chapterList.getMeasuredHeight() / 3);
    }

    /** The row of the chapter in the list as now ordered, as showChapters finds it; the top row if absent. */
    private int rowOf(int paintId) {
        List<CartoonPaint> data = chapterAdapter.getData();
        // Linear scan that returns the first row whose paint id matches; a null list counts as
        // empty.
        for (int i = 0, len = data == null ? 0 : data.size(); i < len; i++) {
            if (data.get(i).mPaintId == paintId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows so download state changed while the screen was hidden is shown on return.
        chapterAdapter.notifyDataSetChanged();
        if (downloadPointLayout != null) {
            downloadPointLayout.setPoint(CartoonChapterManager.getInstance().getDownloadCount(cartoonId));
        }
    }

    @Override
    public void onThemeChanged(boolean isManualTheme) {
        super.onThemeChanged(isManualTheme);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    private void parseIntent(Intent intent) {
        // A null intent or missing extras leaves the previous values in place; a missing
        // readingChapterId reads as 0.
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle != null) {
            cartoonId = bundle.getString("cartoonId");
            bookName = bundle.getString("bookName");
            readingChapterId = bundle.getInt("readingChapterId");
        }
    }

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void initViews() {
        pagerAdapter = new ChapterPagerAdapter();

        pageViews = new ArrayList<View>();

        // Pages are built in code with the application context rather than inflated from a layout.
        listPage = new FrameLayout(getApplicationContext());
        chapterList = new ListView(getApplicationContext());
        // Added last to listPage, so this overlay sits above the list and hides it while loading
        // or on error.
        loadingView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_anim_layout, null);
        chapterList.setCacheColorHint(0);
    	chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));
    	chapterList.setCacheColorHint(0);
    	chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));
    	chapterList.setVerticalScrollBarEnabled(false);
    	chapterList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
    	chapterList.setDividerHeight(1);
    	chapterList.setVerticalScrollBarEnabled(false);
    	chapterList.setHorizontalScrollBarEnabled(false);
    	chapterList.setScrollingCacheEnabled(false);
    	chapterList.setFadingEdgeLength(0);
    	chapterList.setScrollbarFadingEnabled(false);
    	chapterList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the tapped chapter through CartoonUtil, passing the chapter's own cartoon
                // id parsed to an int and 1 as the third argument, then closes the catalog.
                CartoonPaint chapter = chapterAdapter.getItem(position);
                CartoonUtil.openPaint(Integer.parseInt(chapter.mCartoonId), chapter.mPaintId, 1);
                CartoonDownloader.getInstance().reportClick("CLI_chapter_click", "chapList");
                finish();
            }
        });
        chapterAdapter = new ChapterAdapter(getApplicationContext(), readingChapterId);
        chapterList.setAdapter(chapterAdapter);
        // Pinned to the bottom-right corner of the chapter page by the gravity below.
        downloadIcon = (FrameLayout) View.inflate(getApplicationContext(), R.layout.cartoon_chapter_download_icon, null);
        downloadPointLayout = (UIPointFrameLayout) downloadIcon.findViewById(R.id.point_down_num);
        FrameLayout.LayoutParams downloadLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        downloadLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        downloadIcon.setLayoutParams(downloadLp);
        downloadIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens the download menu for this cartoon with an empty string and 0 as the other
                // arguments.
                CartoonUtil.showDownloadMenu(cartoonId, "", 0);
                BEvent.event("dwnMenu_click");
			}
        });
        downloadIcon.setVisibility(View.GONE);
        // 添加到页面
        listPage.addView(chapterList);
        listPage.addView(downloadIcon);
        listPage.addView(loadingView);
        
        // Integer.parseInt throws NumberFormatException if cartoonId is null or not numeric, so
        // the intent must carry a numeric id.
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        bookMarks = book != null ? DBAdapter.getInstance().queryBookMarksA(book.mID) : null;

        markContainer = new FrameLayout(getApplicationContext());

        // An empty or null bookmark list skips building the list and shows the empty-state view
        // instead.
        if (bookMarks != null && bookMarks.size() > 0) {
            markList = new ListView(getApplicationContext());
            markList.setCacheColorHint(0);
    	    markList.setSelector(new ColorDrawable(Color.TRANSPARENT));
    	    markList.setVerticalScrollBarEnabled(false);
    	    markList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
    	    markList.setDividerHeight(1);
    	    markList.setVerticalScrollBarEnabled(false);
    	    markList.setHorizontalScrollBarEnabled(false);
    	    markList.setScrollingCacheEnabled(false);
    	    markList.setFadingEdgeLength(0);
    	    markList.setScrollbarFadingEnabled(false);
    	    markList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's BookMark is read from its view tag under R.id.tag_key;
                    // rows without that tag are ignored.
                    BookMark bookMark = (BookMark) view.getTag(R.id.tag_key);
                    if (bookMark != null) {
                        // The stored position is decoded into an int array whose first two entries
                        // become the paint id and the following openPaint argument.
                        int[] mark = CartoonUtil.decodePosition(bookMark.mPositon);
                        CartoonUtil.openPaint(Integer.parseInt(cartoonId), mark[0], mark[1]);
                        finish();
                    }
                }
            });
            markList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    BookMark bookMark = (BookMark) view.getTag(R.id.tag_key);
                    if (bookMark != null) {
                        showMarkMenu(bookMark);
                    }
                    // Returning true consumes the long press, so the plain click handler does not
                    // also fire.
                    return true;
                }
            });
            markAdapter = new MarkAdapter(getApplicationContext(), cartoonId);
            markList.setAdapter(markAdapter);
            markAdapter.setData(bookMarks);
            markContainer.addView(markList);
        } else {
            showNoMarks();
        }

        // Page order fixes the tab indexes: 0 is chapters and 1 is bookmarks, matching
        // getPageTitle, toggleSortMenu and the currentPage check in onDownloadResult.
        pageViews.add(listPage);
        pageViews.add(markContainer);

        pagerAdapter.changeDataAndNotifyChanged(pageViews);
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Both chapter-result codes sent by downloadListener end in showChapters, and the third
        // code is consumed with no action.
        boolean ret = false;
        switch (msg.what) {
            case 910008:
            case 910009:
                showChapters((ParserPaints) msg.obj);
                ret = true;
                break;
            case 910010:
                ret = true;
                break;
        }
        // Short-circuit: the superclass only sees messages this switch did not handle.
        return ret || super.handleMessage(msg);
    }
    
    private void showChapters(ParserPaints parserPaints) {
        // The overlay is hidden first; if no chapters arrived, showLoadError makes it visible
        // again with the error content.
        hideLoadingView();
        if (parserPaints != null && parserPaints.mCartoonName != null) {
            // The name from the parsed data replaces the title that assembleToolbar set from the
            // intent's bookName.
            mToolbar.setTitle(StringUtil.formatTitle(parserPaints.mCartoonName));
        }
        List<CartoonPaint> data = parserPaints == null ? null : parserPaints.getPaints();
        if (data != null && data.size() > 0) {
            // The reversed flag is stored per cartoon, so the list is flipped in place before it
            // reaches the adapter, and the reading-chapter search below runs on that flipped
            // order.
            if (CartoonHelper.isReversed(cartoonId)) {
                Collections.reverse(data);
            }
            chapterAdapter.setData(data);
            int index = -1;
            for (int i = 0, len = data.size(); i < len; i++) {
                if (readingChapterId == data.get(i).mPaintId) {
                    index = i;
                    break;
                }
            }
            // A reading chapter not in the list falls back to row 0; for example id 42 found at
            // row 7 scrolls row 7 to a third of the list height.
            if (index < 0) {
                index = 0;
            }
            chapterList.setSelectionFromTop(index, chapterList.getMeasuredHeight() / 3);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadPointLayout.setPoint(CartoonChapterManager.getInstance().getDownloadCount(cartoonId));
            return;
        }
        // Reached when the parser result is null or has no chapters.
        showLoadError();
    }

    /**
     * Reports task statuses by posting the message codes handleMessage switches on, never touching
     * views itself. Statuses 2 and 4 also load PaintHeadCache for this cartoon first, and statuses
     * not listed are ignored.
     */
    public PaintDownloadListener downloadListener = new PaintDownloadListener() {
        @Override
        public void onStatusChanged(int status, ParserPaints parserBean, String msg) {
            switch (status) {
                case 1:
                    APP.sendMessage(910010, parserBean);
                    break;
                case 2:
                    PaintHeadCache.getInstance().load(cartoonId);
                    APP.sendMessage(910009, parserBean);
                    break;
                case 4:
                    PaintHeadCache.getInstance().load(cartoonId);
                    APP.sendMessage(910008, parserBean);
                    break;
                default:
                    break;
            }
        }
    };

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    private void showNoMarks() {
        // A fresh copy of the loading layout is reused as the empty-state view, with the progress
        // bar hidden and the icon and text shown.
        View content = LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_anim_layout, null);
        content.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        content.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        ImageView iconView = (ImageView) content.findViewById(R.id.loading_anim_image);
        TextView txtView = (TextView) content.findViewById(R.id.loading_anim_txt);
        iconView.setImageResource(R.drawable.bookmarks_empty_icon);
        txtView.setText(R.string.tip_book_no_mark);
        // Removing all views drops markList, so after the last mark is deleted only the empty
        // state remains.
        markContainer.removeAllViews();
        markContainer.addView(content);
    }

    private void showLoadError() {
        // Turns the shared loading overlay into an error panel: progress hidden, error icon and
        // message shown.
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        ImageView iconIv = (ImageView) loadingView.findViewById(R.id.loading_anim_image);
        TextView txtView = (TextView) loadingView.findViewById(R.id.loading_anim_txt);
        iconIv.setVisibility(View.VISIBLE);
        iconIv.setImageResource(R.drawable.cartoon_chapter_error_prompt);
        String content = getResources().getString(R.string.cartoon_chapter_load_error);
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        // Colors the text after the first comma; with no comma indexOf gives -1, so the span
        // starts at 0 and the whole message is colored.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e8554d")), content.indexOf(',') + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtView.setText(ssb);
        txtView.setVisibility(View.VISIBLE);
        // Tapping the message retries the chapter load with the same task parameters as onCreate.
        txtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                ChapterDownloadTask task = new ChapterDownloadTask(new ChapterDownloadTask.ChapterTaskParams(true, false, cartoonId));
                task.setListener(downloadListener);
                task.start();
            }
        });
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        // Switches the overlay back from error content to the spinner, since showLoadError may
        // have changed it.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.GONE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.VISIBLE);
    }

    private void showClearMarksDialog(final String tip) {
        // Only button id 11 clears marks; other buttons close the dialog without action.
        APP.showDialog_custom(APP.getString(R.string.mark_clear), tip, R.array.alert_btn_d, new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object obj) {
                switch (which) {
                    case 11:
                        // Note ids are cached for cloud handling before the rows are deleted,
                        // because afterwards they can no longer be read from the database; a
                        // return of 0 means no book was found.
                        long bookid = cacheMarks(cartoonId);
                        boolean result = DBAdapter.getInstance().deleteBookMarkByBookId(bookid);
                        if (result) {
                            if (bookMarks != null) {
                                bookMarks.clear();
                            }
                            showNoMarks();
                        }
                        // Runs even when the delete failed, so the adapter shows whatever
                        // bookMarks now holds.
                        markAdapter.setData(bookMarks);
                        break;
                    default:
                        break;
                }
            }
        }, true, null);
    }

    private long cacheMarks(String cartoonId) {
        // Returns 0 when the id is empty or the cartoon has no BookItem; otherwise returns that
        // book's database id.
        if (StringUtil.isEmpty(cartoonId)) {
            return 0;
        }
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if (book == null) {
            return 0;
        }
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<BookMark> bms = DBAdapter.getInstance().queryBookMarksA(book.mID);
        int size = bms == null ? 0 : bms.size();
        for (int i = 0; i < size; i++) {
            // Each bookmark's note id is built from the cartoon id and its stored position, the
            // same scheme deleteBookMark2 uses.
            ids.add(BookInfoParser.buildNoteId(cartoonId, bms.get(i).mPositon));
        }
        NoteCloudManager.getInstance().cacheBookNotes(cartoonId, 1, ids);
        return book.mID;
    }

    private void deleteBookMark2(String cartoonId, BookMark bookMark) {
        if (StringUtil.isEmpty(cartoonId)) {
            return;
        }
        // Queues the single mark's note id in the cloud cache; showMarkMenu calls this before
        // deleting the database row.
        String noteId = BookInfoParser.buildNoteId(cartoonId, bookMark.mPositon);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(noteId);
        NoteCloudManager.getInstance().addNotesToCache(1, cartoonId, ids);
    }

    @Override
    public void onDownloadResult(CartoonDownloadResult result) {
        // Only the visible child rows on the chapter page are checked, and the matching row is
        // updated in place instead of refreshing the whole list.
        if (result != null && currentPage == 0) {
            int count = chapterList.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = chapterList.getChildAt(i);
                CartoonPaint bean = (CartoonPaint) childView.getTag(R.id.tag_key);
                // A row matches when both the paint id and the cartoon id string agree; the loop
                // stops at the first match.
                if (result.mPaintId == bean.mPaintId && bean.mCartoonId.equals(result.mCartoonId)) {
                    chapterAdapter.updateItem(childView, bean, result.mDOWNLOAD_INFO);
                    break;
                }
            }
        }
        // The badge count is refreshed on every result, whichever page is showing.
        if (downloadPointLayout != null) {
            downloadPointLayout.setPoint(CartoonChapterManager.getInstance().getDownloadCount(cartoonId));
        }
    }

    public void showMarkMenu(final BookMark mark) {
        if (mark == null) {
            return;
        }
        // LinkedHashMap keeps insertion order, so delete is listed before clear; the switch below
        // expects each item's id to equal these keys.
        Map<Integer, String> menuList = new LinkedHashMap<Integer, String>();
        menuList.put(1, APP.getResources().getString(R.string.mark_delete));
        menuList.put(2, APP.getResources().getString(R.string.mark_clear));
        mListDialogHelper = new ListDialogHelper(this, menuList);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        // Cloud cache first, then the database row, then a fresh query so the list
                        // reflects what was actually deleted.
                        deleteBookMark2(cartoonId, mark);
                        DBAdapter.getInstance().deleteBookMark(mark.mID);
                        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
                        bookMarks = DBAdapter.getInstance().queryBookMarksA(book.mID);
                        // An empty or null result switches the page to the empty state.
                        if (bookMarks == null || bookMarks.size() < 1) {
                            showNoMarks();
                        }
                        markAdapter.setData(bookMarks);
                        break;
                    case 2:
                        showClearMarksDialog(APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                    default:
                        break;
                }
            }
        };
        mListDialogHelper.buildDialogSys(this, listener).show();
    }

    private void setupTabs() {
        // The pager must have its adapter before the tab strip is bound to it.
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                // currentPage is read by onDownloadResult to skip row updates while the bookmark
                // page is showing.
                currentPage = position;
                toggleSortMenu(currentPage);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    public void toggleSortMenu(int position) {
        // Looks up the sort item inflated by assembleToolbar; the chapter page shows and enables
        // it and any other page hides and disables it.
        final MenuItem sortBtn = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);
        if (position == 0) {
            sortBtn.setVisible(true);
            sortBtn.setEnabled(true);
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            EventTracker.onEvent("read_note", "阅读页目录想法", cartoonId, "catalog", "目录", "catalog", "目录", null);
        } else {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sortBtn.setVisible(false);
                }
            });
            sortBtn.setEnabled(false);
            sortBtn.setVisible(false);
            BEvent.event("bookmark_view");
        }
    }

    @Override
    public void assembleToolbar() {
        // The sort label reflects the stored order for this cartoon: reversed uses
        // cartoon_chapter_sort, otherwise cartoon_chapter_sort_r.
        mToolbar.setTitle(StringUtil.formatTitle(bookName));
        String sort = CartoonHelper.isReversed(cartoonId) ? APP.getString(R.string.cartoon_chapter_sort) : APP
                .getString(R.string.cartoon_chapter_sort_r);
        mToolbar.inflateMenu(R.menu.menu_cartoon_chap);
        mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id).setTitle(sort);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        // Does nothing while the chapter list is empty, but still returns true to mark the click
        // handled.
        List<CartoonPaint> datas = chapterAdapter == null ? null : chapterAdapter.getData();
        if (datas != null && datas.size() > 0) {
            boolean reversed = CartoonHelper.isReversed(cartoonId);
            // Flips the stored flag first so showChapters and assembleToolbar read the new order
            // later, then swaps the label to match.
            CartoonHelper.setReversed(cartoonId, !reversed);
            if (reversed) {
                menuItem.setTitle(R.string.cartoon_chapter_sort_r);
            } else {
                menuItem.setTitle(R.string.cartoon_chapter_sort);
            }
            EventTracker.onEvent("read_note", "阅读页目录想法", cartoonId, "order", "正倒序", "catalog", "目录", null);

            if (datas != null && datas.size() > 0) {
                // Reverses the adapter's list in place and passes it back to setData so the rows
                // are redrawn in the new order.
                Collections.reverse(chapterAdapter.getData());
                chapterAdapter.setData(chapterAdapter.getData());
            }
        }
        return true;
    }

    /**
     * Serves the prebuilt page views by index; it holds no views of its own.
     */
    public class ChapterPagerAdapter extends PagerAdapter {
        public List<View> pageViews;

        /**
         * Replaces the page list and notifies, so getCount stays 0 until initViews supplies the
         * pages.
         */
        public void changeDataAndNotifyChanged(List<View> pageViews) {
            this.pageViews = pageViews;
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bounds check lets a destroy for a position beyond the current list pass without
            // error.
            if (position < pageViews.size()) {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return pageViews == null ? 0 : pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist for positions 0 and 1 only; any other position gets an empty string.
            String ret = "";
            switch (position) {
                case 0:
                    ret = getResources().getString(R.string.read_chap);
                    break;
                case 1:
                    ret = getResources().getString(R.string.read_mark);
                    break;
            }
            return ret;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view instance is added and returned, which is why isViewFromObject can
            // compare by identity.
            View v = pageViews.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
