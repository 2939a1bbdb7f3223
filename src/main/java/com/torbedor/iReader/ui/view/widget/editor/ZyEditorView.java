package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

/**
 * The editor's control bar under a text field: the count of characters left and the send button,
 * which hands the text to the listener.
 */
public class ZyEditorView extends LinearLayout {
    public ZyEditText mEditText;
    public TextView mTint;
    public int mMaxLength;
    public ZyEditorHelper.IInteractListener mListener;
    public Button mSend;
    public String mBookId;
    public String mBookName;

    public ZyEditorView(Context context) {
        super(context);
    }

    public ZyEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Joins the bar to the field (of the editor type): at most maxLength characters, their count left in tint. */
    public void initControlBar(int type, ZyEditText editText, int maxLength, TextView tint,
                               ZyEditorHelper.IInteractListener listener, boolean showSend) {
        mEditText = editText;
        mTint = tint;
        mMaxLength = maxLength;
        mListener = listener;
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showCount();
            }
        });
        showCount();
        removeAllViews();
        mSend = new Button(getContext());
        mSend.setText(R.string.idea_send);
        mSend.setVisibility(showSend ? VISIBLE : GONE);
        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.submit(ZyEditorView.this, mEditText.getTextFormated());
            }
        });
        addView(mSend);
    }

    private void showCount() {
        if (mTint != null) {
            mTint.setText(String.valueOf(mMaxLength - mEditText.length()));
        }
    }

    /** The book that the editor's events name. */
    public void initBEvent(String bookId, String bookName, int type) {
        mBookId = bookId;
        mBookName = bookName;
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindow) {
        requestLayout();
    }

    public void onResume() {
        if (mEditText != null) {
            mEditText.requestFocus();
        }
    }

    /** The keyboard goes while the screen is paused. */
    public void onPause() {
        if (mEditText != null) {
            InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }
}
