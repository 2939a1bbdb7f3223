package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellelor.cata.akmh.R;

/**
 * A one-line editor with a send button: the text, trimmed, goes to the interact listener's submit,
 * and empty text sends nothing. Showing and hiding are told to the UI listener.
 */
public class ZyEditorView extends LinearLayout {
    public final EditText editText;
    public final Button sendButton;
    public ZyEditorHelper.IInteractListener interactListener;
    public ZyEditorHelper.IUIListener uiListener;
    public int editorType;
    public String bookId;
    public String bookName;

    public ZyEditorView(Context context) {
        this(context, null);
    }

    public ZyEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.white);
        editText = new EditText(context);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        sendButton = new Button(context);
        sendButton.setText(R.string.editor_send);
        addView(sendButton);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString().trim();
                if (text.length() == 0 || interactListener == null) {
                    return;
                }
                interactListener.submit(ZyEditorView.this, text);
            }
        });
    }

    /** An editor of {@code type} taking at most {@code maxLength} characters. */
    public void initControlBar(int type, int maxLength, ZyEditorHelper.IInteractListener listener) {
        editorType = type;
        interactListener = listener;
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void initBEvent(String bookId, String bookName, int type) {
        this.bookId = bookId;
        this.bookName = bookName;
        editorType = type;
    }

    public void updateEditTextHint(String text, String hint) {
        editText.setText(text);
        editText.setHint(hint);
    }

    public void setUIListener(ZyEditorHelper.IUIListener listener) {
        uiListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        if (changed && uiListener != null) {
            if (visibility == VISIBLE) {
                uiListener.show(0, getHeight());
            } else {
                uiListener.hide();
            }
        }
    }

    /** Clears the text sent and hides. */
    public void disapear() {
        editText.setText("");
        setVisibility(INVISIBLE);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    }
}
