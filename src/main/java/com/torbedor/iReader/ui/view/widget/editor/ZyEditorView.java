/*
 * Builds the control bar under an idea or remark text field and reports sends to an
 * IInteractListener. One initControlBar joins the bar to a field the screen already owns, caps its
 * length and keeps a remaining-character count in a TextView; the other creates its own field
 * beside the send button. Visibility changes go to an optional IUIListener. The lifecycle hooks
 * give the field focus on resume and hide the keyboard on pause. An initControlBar must run before
 * updateEditTextHint, which uses the field it sets.
 */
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
    /**
     * Read by showCount: the number shown is this value minus the field's current length.
     */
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
        // setFilters replaces whatever filters the field had with this single length cap.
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
        // Called once here so the count is right before the first edit; afterwards the watcher
        // refreshes it. With maxLength 140 and 25 characters typed, it shows 115.
        showCount();
        // Clears earlier children, so after this the bar holds only the send button.
        removeAllViews();
        mSend = new Button(getContext());
        mSend.setText(R.string.idea_send);
        mSend.setVisibility(showSend ? VISIBLE : GONE);
        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the field's text as it is, untrimmed and even when empty.
                mListener.submit(ZyEditorView.this, mEditText.getTextFormated());
            }
        });
        addView(mSend);
    }

    /** The comic reader's danmu editor (comicui): its own one-line field and send button; empty text sends nothing. */
    public void initControlBar(int type, int maxLength, ZyEditorHelper.IInteractListener listener) {
        mEditText = new ZyEditText(getContext());
        // Zero width with weight 1 lets the field take all the width the send button leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mMaxLength = maxLength;
        mListener = listener;
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        mSend = new Button(getContext());
        mSend.setText(R.string.editor_send);
        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is sent, and a blank field sends nothing.
                String text = mEditText.getText().toString().trim();
                if (text.length() > 0) {
                    mListener.submit(ZyEditorView.this, text);
                }
            }
        });
        addView(mSend);
    }

    public ZyEditorHelper.IUIListener mUIListener;

    public void setUIListener(ZyEditorHelper.IUIListener listener) {
        mUIListener = listener;
    }

    public void updateEditTextHint(String text, String hint) {
        mEditText.setText(text);
        mEditText.setHint(hint);
    }

    /** Showing and hiding are told to the UI listener. */
    @Override
    public void setVisibility(int visibility) {
        // Compared before the change, so the UI listener hears only real transitions; the show
        // call always passes 0 for the keyboard height.
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        if (changed && mUIListener != null) {
            if (visibility == VISIBLE) {
                mUIListener.show(0, getHeight());
            } else {
                mUIListener.hide();
            }
        }
    }

    /** Clears the text sent and hides. */
    public void disapear() {
        if (mEditText != null) {
            mEditText.setText("");
        }
        // Hiding this way also fires the UI listener's hide when the bar was visible. With the
        // first setup, clearing the field first resets the count to the maximum.
        setVisibility(INVISIBLE);
    }

    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        requestLayout();
    }

    private void showCount() {
        if (mTint != null) {
            // mTint is set only by the first initControlBar, which also sets the field, so the
            // count has a field to read.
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
            // The field's window token tells the input method which window's keyboard to hide.
            InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }
}
