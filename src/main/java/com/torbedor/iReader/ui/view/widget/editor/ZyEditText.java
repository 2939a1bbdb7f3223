package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of an idea or remark: it takes the stored (HTML) text and gives the text written.
 */
public class ZyEditText extends EditText {
    public ZyEditText(Context context) {
        super(context);
    }

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextFormated(String html) {
        setText(ZyEditorHelper.fromHtml(html));
        setSelection(getText().length());
    }

    public String getTextFormated() {
        return getText().toString();
    }
}
