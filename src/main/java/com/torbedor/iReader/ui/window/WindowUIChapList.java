package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.vellelor.cata.akmh.R;

import java.util.List;

import epub.chapter.BookDeleter;
import reader.chaplist.MenuActionCallback;

/**
 * The reader's chapter panel: the book's name, a tab per list (chapters, bookmarks) that shows its
 * page, the chapter download's progress and a bottom bar (download, export notes, the book's
 * details).
 */
public class WindowUIChapList extends LinearLayout {
    /** Where the bookmark list was scrolled to, kept for the next panel. */
    public static int gMarkLastIndex;
    public static int gMarkLastOffset;

    public boolean noPaddingTop;
    public boolean noPaddingBottom;

    public final Activity mActivity;
    public final BookDeleter mBook;
    public final TextView mBookName;
    public final LinearLayout mTabs;
    public final FrameLayout mPages;
    public final TextView mProgress;
    public final LinearLayout mBottom;
    public List<View> mPagers;
    public int mTextColor;
    public ListenerWindowStatus mStatusListener;
    public MenuActionCallback mMenuAction;
    public InvalidateChapCacheProgress mCacheProgress;

    /** Told which chapter (counted from 1) a download has just brought. */
    public interface InvalidateChapCacheProgress {
        void onProgress(int index);
    }

    public WindowUIChapList(Activity activity, BookDeleter book, int width, int height) {
        super(activity);
        mActivity = activity;
        mBook = book;
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        mBookName = new TextView(activity);
        addView(mBookName);
        mTabs = new LinearLayout(activity);
        addView(mTabs);
        mProgress = new TextView(activity);
        mProgress.setVisibility(GONE);
        addView(mProgress);
        mPages = new FrameLayout(activity);
        addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mBottom = new LinearLayout(activity);
        addView(mBottom);
    }

    public void setPagers(List<View> pagers) {
        mPagers = pagers;
        mPages.removeAllViews();
        for (View pager : pagers) {
            mPages.addView(pager);
        }
        selectTab(0);
    }

    public void initShowInfor(int bgColor, int textColor, String title) {
        setBackgroundColor(bgColor);
        mTextColor = textColor;
        mBookName.setTextColor(textColor);
    }

    /** A tab for each page, in the pages' order; a tap shows its page. */
    public void intTab(int[] titles) {
        mTabs.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int page = i;
            Button tab = new Button(getContext());
            tab.setText(titles[i]);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(page);
                }
            });
            mTabs.addView(tab);
        }
    }

    public void selectTab(int page) {
        for (int i = 0; mPagers != null && i < mPagers.size(); i++) {
            mPagers.get(i).setVisibility(i == page ? VISIBLE : GONE);
        }
    }

    public void setBookName(String name) {
        mBookName.setText(name);
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        mStatusListener = listener;
    }

    /** The bottom bar's buttons tell the callback their action; a download's progress refreshes the chapters. */
    public void setOnBottomClickListener(MenuActionCallback menuAction, InvalidateChapCacheProgress cacheProgress) {
        mMenuAction = menuAction;
        mCacheProgress = cacheProgress;
        mBottom.removeAllViews();
        int[] texts = {R.string.chap_download, R.string.chap_export_notes, R.string.chap_book_detail};
        for (int i = 0; i < texts.length; i++) {
            final int action = i + 1;
            Button button = new Button(getContext());
            button.setText(texts[i]);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuAction != null) {
                        mMenuAction.onMenuAction(action);
                    }
                }
            });
            mBottom.addView(button);
        }
    }

    /** The lists' data changed: they show again. */
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    /**
     * A chapter pack's download: chapter index of start to end came (its list row is row); once
     * closed the progress hides.
     */
    public void updateChapDownloadProgress(boolean isClose, int end, int start, int row) {
        if (isClose) {
            mProgress.setVisibility(GONE);
        } else {
            mProgress.setVisibility(VISIBLE);
            mProgress.setText(getResources().getString(R.string.chap_download_progress, row + 1, end));
        }
        if (mCacheProgress != null) {
            mCacheProgress.onProgress(row + 1);
        }
    }

    /** Closes the panel: it leaves the windows of the reader. */
    public void close() {
        if (mActivity instanceof ActivityBase) {
            WindowControl control = ((ActivityBase) mActivity).mControl;
            int at = control.windows.indexOfValue(this);
            if (at >= 0) {
                int id = control.windows.keyAt(at);
                control.dissmiss(id);
                if (mStatusListener != null) {
                    mStatusListener.onClosed(id);
                }
            }
        }
    }
}
