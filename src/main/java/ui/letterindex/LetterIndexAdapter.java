/*
 * Supplies a fixed column of index labels, a first entry followed by A to Z and #, and styles each
 * cell by whether the attached FileListAdapter contains a matching label item. For each position,
 * getView asks indexOfLabel, which scans the file list linearly for an item whose title equals the
 * label ignoring case and whose isLabel is true. setFileAdapter must be called before the cells
 * are drawn for any label to be found; without it, every cell gets the not-found styling.
 */
package ui.letterindex;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import ui.filelist.FileListAdapter;

public class LetterIndexAdapter extends BaseAdapter {

    public Context context;
    public FileListAdapter fileAdapter;
    /**
     * There are 28 entries: the first entry, 26 letters and #; positions are array indices, which
     * is why getItemId returns the position itself.
     */
    public static final String[] LETTERS = {"文件夹", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public LetterIndexAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return LETTERS.length;
    }

    @Override
    public Object getItem(int position) {
        return LETTERS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        View view;
        // A new TextView serves as its own root view; on reuse, the TextView is recovered from the
        // tag set at the end of this method.
        if (convertView == null) {
            textView = new TextView(context);
            view = textView;
        } else {
            view = convertView;
            textView = (TextView) convertView.getTag();
        }
        String label = LETTERS[position];
        // The first entry uses 15sp text, and every other label uses 25sp.
        if (label.equals(LETTERS[0])) {
            textView.setTextSize(15);
        } else {
            textView.setTextSize(25);
        }
        textView.setText(label);
        textView.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.local_fast_item_s);
        textView.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));

        // A label found in the file list shows white text; a missing one keeps the tertiary color
        // and gets the background for the disabled state.
        if (indexOfLabel(label) >= 0) {
            textView.setClickable(false);
            textView.setTextColor(APP.getResources().getColor(R.color.white));
        } else {
            view.setClickable(true);
            view.setBackgroundResource(R.color.color_dialog_fast_enabled_no);
        }

        textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        // Cell size is fixed in dp and converted to pixels: 60dp tall by 50dp wide.
        textView.setHeight(Util.dipToPixel(context, 60));
        textView.setWidth(Util.dipToPixel(context, 50));
        view.setTag(textView);
        return view;
    }

    public int indexOfLabel(String label) {
        // Returns the position of the first matching label item, or -1 when no adapter is set, the
        // list is empty or nothing matches. For example, "B" matches an item titled "b" only if
        // its isLabel is true.
        int itemIndex = -1;
        if (this.fileAdapter != null && this.fileAdapter.getCount() > 0) {
            ArrayList<FileItem> arrayList = this.fileAdapter.getFileList();
            for (int i = 0; i < arrayList.size(); i++) {
                FileItem bookcaseListItemBean = arrayList.get(i);
                if (bookcaseListItemBean != null) {
                    if (bookcaseListItemBean.mTitle != null && bookcaseListItemBean.mTitle.equalsIgnoreCase(label) && bookcaseListItemBean.isLabel()) {
                        itemIndex = i;
                        break;
                    }
                }
            }
        }
        return itemIndex;
    }

    public void setFileAdapter(FileListAdapter fileListAdapter) {
        fileAdapter = fileListAdapter;
    }
}
