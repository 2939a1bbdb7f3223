/*
 * Callback for a click on an item that reports its TextLine.
 */
package ui.callback;

import android.view.View;

import app.book.TextLine;

public interface ItemClickListener {

    void onItemClick(View view, TextLine line);
}
