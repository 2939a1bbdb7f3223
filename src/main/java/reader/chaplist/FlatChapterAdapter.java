/*
 * Shows CHM contents as plain TextView rows, indented by each entry's level, with the selected
 * entry marked.
 */
package reader.chaplist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.util.List;

/**
 * The contents of a CHM: its entries in one list, a group's children indented under it.
 */
public class FlatChapterAdapter extends ListAdapterBase {
    private final ChapterItem mSelected;

    public FlatChapterAdapter(List list, ChapterItem selected) {
        super(list);
        mSelected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
        ChapterItem item = (ChapterItem) getItem(position);
        // Each level adds 24 to the left padding: level 0 gives 24, level 2 gives 72.
        row.setPadding(24 + 24 * item.mLevel, 16, 24, 16);
        row.setText(item.mName);
        // Matched by identity, so selected must be the very object held in the list.
        row.setSelected(item == mSelected);
        return row;
    }
}
