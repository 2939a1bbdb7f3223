/*
 * Keeps the rows of a local file list in one ArrayList and builds a new view for each row.
 * setItems and addItems fill the list, and addItem skips items already present. sortItems first
 * drops old label rows through resetOrder, then groups the rest in LetterIndexAdapter.LETTERS
 * order, putting a label row before each non-empty group. A file row's check box writes straight
 * into the item's mSelected, so the selection lives in the items themselves.
 */
package ui.filelist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ui.letterindex.LetterIndexAdapter;

/**
 * The rows of the local file list: folders and files, each file with a box that selects it for
 * the shelf, grouped under label rows (the folders, then A to Z, then "#").
 */
public class FileListAdapter extends BaseAdapter {
    public final Context context;
    /**
     * setItems, resetOrder and sortItems replace this list rather than change it, so a list
     * obtained earlier from getItems no longer follows the adapter.
     */
    public ArrayList<FileItem> items = new ArrayList<>();

    public FileListAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<FileItem> getItems() {
        return items;
    }

    public ArrayList<FileItem> getFileList() {
        return items;
    }

    /** A null list empties the adapter. */
    public void setItems(ArrayList<FileItem> files) {
        // The given list is copied, so later changes to it do not reach the adapter.
        items = files == null ? new ArrayList<FileItem>() : new ArrayList<>(files);
    }

    public void addItem(FileItem item) {
        // contains uses FileItem's equals, so an item equal to one already listed is skipped.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void addItems(List<FileItem> files) {
        if (files != null) {
            for (FileItem item : files) {
                addItem(item);
            }
        }
    }

    /** Drops the label rows, so that a sort orders the files alone. */
    public void resetOrder() {
        ArrayList<FileItem> files = new ArrayList<>();
        for (FileItem item : items) {
            if (!item.isLabel()) {
                files.add(item);
            }
        }
        items = files;
    }

    /**
     * Groups the rows under labels, keeping their order within each group: the folders, then the
     * files by the first letter of their title, then those that start with no letter ("#").
     */
    public void sortItems() {
        resetOrder();
        Map<String, List<FileItem>> groups = new LinkedHashMap<>();
        // A group is made for every label up front, so groups come out in LETTERS order rather
        // than in the order the files arrive. Each label groupOf returns must be one of these.
        for (String label : LetterIndexAdapter.LETTERS) {
            groups.put(label, new ArrayList<FileItem>());
        }
        for (FileItem item : items) {
            groups.get(groupOf(item)).add(item);
        }
        items = new ArrayList<>();
        for (Map.Entry<String, List<FileItem>> group : groups.entrySet()) {
            // Empty groups get no label row. For example, one folder plus the files "apple" and
            // "7days" give: the folders' label, the folder, "A", apple, "#", 7days.
            if (!group.getValue().isEmpty()) {
                items.add(FileItem.newLabel(group.getKey()));
                items.addAll(group.getValue());
            }
        }
    }

    private static String groupOf(FileItem item) {
        if (item.isDirectory()) {
            // All folders go under the first label, whatever their names.
            return LetterIndexAdapter.LETTERS[0];
        }
        // Titles are upper-cased in Locale.US, so "book" goes under "B". An empty title, or one
        // starting with a digit or a letter outside A to Z, goes under "#".
        char first = item.mTitle.isEmpty() ? '#' : item.mTitle.toUpperCase(Locale.US).charAt(0);
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FileItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so it does not stay with an item after a sort.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileItem item = items.get(position);
        // convertView is not reused; every call builds a new row.
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setPadding(16, 16, 16, 16);
        // A label row shows the group name in bold on a shaded background and has no check box.
        if (item.isLabel()) {
            title.setText(item.mTitle);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            row.setBackgroundResource(R.color.color_dialog_fast_enabled_no);
        } else if (item.isDirectory()) {
            title.setText(item.mFileName + "/");
        } else {
            CheckBox box = new CheckBox(context);
            box.setChecked(item.mSelected);
            // The box is not focusable, so the row itself can still receive list clicks.
            box.setFocusable(false);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The choice is stored in the item, so a rebuilt row shows the same state.
                    item.mSelected = isChecked;
                }
            });
            row.addView(box);
            title.setText(item.mFileName);
        }
        row.addView(title);
        return row;
    }
}
