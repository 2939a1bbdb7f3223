package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.HashMap;

import epub.chapter.LayoutBook;
import reader.highlight.BookHighLightMap;
import reader.highlight.ParagraphHighLights;

/**
 * The reader's page: the text of the page the book's core shows, with buttons to the previous and
 * the next page and one that bookmarks the page; the saved highlights of the page's chapter show
 * marked in their colours.
 */
public class BookBrowserFragment extends Fragment {
    public LayoutBook bookHolder;
    public TextView mPageView;
    /** The book's saved highlights by chapter and paragraph; the page marks those it shows. */
    public BookHighLightMap mHighLights;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHighLights = new BookHighLightMap(bookHolder.mBook);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mPageView = new TextView(getActivity());
        mPageView.setTextSize(LayoutBook.TEXT_SIZE_DP);
        root.addView(mPageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(getActivity());
        root.addView(buttons);
        Button prev = new Button(getActivity());
        prev.setText(R.string.read_prev_page);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookHolder.mLayoutCore.onPrevPage()) {
                    showPage();
                }
            }
        });
        buttons.addView(prev);
        Button next = new Button(getActivity());
        next.setText(R.string.read_next_page);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookHolder.mLayoutCore.onNextPage()) {
                    showPage();
                }
            }
        });
        buttons.addView(next);
        Button mark = new Button(getActivity());
        mark.setText(R.string.read_add_mark);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });
        buttons.addView(mark);
        showPage();
        return root;
    }

    /** Marks the page that shows (once), with the text it starts with. */
    public void addBookmark() {
        BookMark mark = new BookMark();
        mark.mBookID = bookHolder.mBook.mID;
        mark.mPositon = bookHolder.mLayoutCore.getPosition();
        if (DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(mark.mBookID, mark.mPositon)) {
            APP.showToast(R.string.read_mark_exists);
            return;
        }
        String page = bookHolder.mLayoutCore.getPageContent();
        mark.mPercent = bookHolder.mLayoutCore.getPositionPercent();
        mark.mSummary = page.length() > 40 ? page.substring(0, 40) : page;
        mark.mDate = System.currentTimeMillis();
        DBAdapter.getInstance().insertBookMark(mark);
        APP.showToast(R.string.read_mark_added);
    }

    public void showPage() {
        String page = bookHolder.mLayoutCore.getPageContent();
        SpannableString text = new SpannableString(page);
        String position = bookHolder.mLayoutCore.getPosition();
        // Chapter ids of highlights count from 1; the core's chapters from 0.
        int chapterId = Integer.parseInt(position.substring(0, position.indexOf(':'))) + 1;
        HashMap<Double, ParagraphHighLights> paragraphs = mHighLights.highLights == null ? null : mHighLights.highLights.get(chapterId);
        if (paragraphs != null) {
            for (ParagraphHighLights paragraph : paragraphs.values()) {
                for (BookHighLight h : paragraph.highLights) {
                    int at = TextUtils.isEmpty(h.summary) ? -1 : page.indexOf(h.summary);
                    if (at >= 0) {
                        text.setSpan(new BackgroundColorSpan(h.color), at, at + h.summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        mPageView.setText(text);
    }
}
