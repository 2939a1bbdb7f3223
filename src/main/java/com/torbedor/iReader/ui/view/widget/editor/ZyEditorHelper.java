package com.torbedor.iReader.ui.view.widget.editor;

import android.text.Html;

/**
 * Turns the HTML that ideas and remarks are stored in into text to show.
 */
public class ZyEditorHelper {
    /** What the editor's bar asks of its screen: send the text, insert an image or a book. */
    public interface IInteractListener {
        void submit(ZyEditorView view, String text);

        void insertImg(ZyEditorView view);

        void insertBook(ZyEditorView view, String bookText);
    }

    public static boolean isLandscape() {
        return com.torbedor.iReader.app.APP.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    public static CharSequence fromHtml(String html) {
        return html == null ? "" : Html.fromHtml(html);
    }

    /** The remark's text, its markup (and emoticon images) left out. */
    public static String fromHtmlOnlyHandleEmot(String html) {
        return fromHtml(html).toString();
    }
}
