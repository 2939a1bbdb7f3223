/*
 * Shows each bookmark's summary in a plain TextView row with one fixed text colour.
 */
package reader.chaplist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.BookMark;

import java.util.List;

/**
 * The book's bookmarks: the text each page starts with, in the panel's text colour.
 */
public class MarkAdapter extends ListAdapterBase {
    private final int mTextColor;

    public MarkAdapter(List list, int textColor) {
        super(list);
        mTextColor = textColor;
    }

    /**
     * Both edits change the held list in place, which may be the caller's, and do not notify the
     * view.
     */
    public void clearMarks() {
        mList.clear();
    }

    public void removeMark(Object mark) {
        mList.remove(mark);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
        row.setPadding(24, 16, 24, 16);
        row.setTextColor(mTextColor);
        // Every item is cast to BookMark, so the list must hold only bookmarks.
        row.setText(((BookMark) getItem(position)).mSummary);
        return row;
    }
}
