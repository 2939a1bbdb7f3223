package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    /** The text field of the editor's screen, when the editor is the bar under it. */
    public EditText field;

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
                String text = (field != null ? field : editText).getText().toString().trim();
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

    /**
     * The editor as the bar under its screen's text field: the field's text is sent, and the count
     * of characters left shows in tint.
     */
    public void initControlBar(int type, final ZyEditText field, final int maxLength, final TextView tint,
                               ZyEditorHelper.IInteractListener listener, boolean showSend) {
        initControlBar(type, maxLength, listener);
        this.field = field;
        editText.setVisibility(GONE);
        sendButton.setVisibility(showSend ? VISIBLE : GONE);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        tint.setText(String.valueOf(maxLength - field.length()));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tint.setText(String.valueOf(maxLength - s.length()));
            }
        });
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
