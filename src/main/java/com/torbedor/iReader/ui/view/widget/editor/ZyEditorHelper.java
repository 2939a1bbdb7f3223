package com.torbedor.iReader.ui.view.widget.editor;

import android.text.Html;

/**
 * Turns the HTML that ideas and remarks are stored in into text to show.
 */
public class ZyEditorHelper {
    /** What an editor's send and insert buttons ask for. */
    public interface IInteractListener {
        void submit(ZyEditorView view, String text);

        void insertBook(ZyEditorView view, String bookText);

        void insertImg(ZyEditorView view);
    }

    /** An editor's showing (with the keyboard's height and the editor's) and hiding. */
    public interface IUIListener {
        void hide();

        void show(int keyboardHeight, int editorHeight);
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
