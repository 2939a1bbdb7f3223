package com.torbedor.iReader.read.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.torbedor.iReader.read.Tws.TWSManager;
import com.vellelor.cata.akmh.R;

import epub.chapter.LayoutBook;
import reader.tws.AlarmClockHelper;
import reader.tws.TwsSentence;

/**
 * The reader's page: the text of the page the book's core shows, with buttons to the previous and
 * the next page.
 */
public class BookBrowserFragment extends Fragment implements TWSManager.Viewer {
    public LayoutBook bookHolder;
    public TextView mPageView;
    /** Listen mode (an online book): its manager, and the line that shows its state. */
    public TWSManager mTwsManager;
    public TextView mListenStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        if (bookHolder.mBook.mBookID > 0) {
            addListenButtons(buttons);
            mListenStatus = new TextView(getActivity());
            root.addView(mListenStatus);
        }
        showPage();
        return root;
    }

    public void showPage() {
        mPageView.setText(bookHolder.mLayoutCore.getPageContent());
    }

    private void addListenButtons(LinearLayout buttons) {
        Button listen = new Button(getActivity());
        listen.setText(R.string.tws_listen);
        listen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTwsManager != null) {
                    mTwsManager.stop();
                }
                mTwsManager = new TWSManager(bookHolder.mLayoutCore, bookHolder.mBook.mBookID, BookBrowserFragment.this);
                mTwsManager.start();
            }
        });
        buttons.addView(listen);
        Button sleep = new Button(getActivity());
        sleep.setText(R.string.tws_sleep_timer);
        sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int[] minutes = getResources().getIntArray(R.array.tws_sleep_minutes);
                new AlertDialog.Builder(getActivity()).setTitle(R.string.tws_sleep_timer)
                        .setItems(R.array.tws_sleep_choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlarmClockHelper.setAlarmMinutes(minutes[which]);
                            }
                        }).show();
            }
        });
        buttons.addView(sleep);
    }

    /** The page turns to the sentence read, which shows marked. */
    @Override
    public void onTwsHighlight(TwsSentence sentence) {
        bookHolder.mLayoutCore.showText(sentence.getChapterIndex(), sentence.getContent());
        String page = bookHolder.mLayoutCore.getPageContent();
        SpannableString text = new SpannableString(page);
        int at = TextUtils.isEmpty(sentence.getContent()) ? -1 : page.indexOf(sentence.getContent());
        if (at >= 0) {
            text.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.tws_highlight)), at,
                    at + sentence.getContent().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mPageView.setText(text);
    }

    @Override
    public void onTwsStatus(String status) {
        mListenStatus.setText(status);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTwsManager != null) {
            mTwsManager.stop();
        }
    }
}
