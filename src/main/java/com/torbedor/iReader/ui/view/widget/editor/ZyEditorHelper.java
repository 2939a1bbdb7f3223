package com.torbedor.iReader.ui.view.widget.editor;

import android.text.Html;

/**
 * Turns the HTML that ideas and remarks are stored in into text to show.
 */
public class ZyEditorHelper {
    public static CharSequence fromHtml(String html) {
        return html == null ? "" : Html.fromHtml(html);
    }
}
