/*
 * Adds the files of a list copy, taken at construction, to the shelf on the task's thread, first
 * sending 809 with a progress text.
 */
package fileloader;

import android.os.Handler;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

import fileimport.FileItemHelper;

/**
 * Puts the selected files of the list on the shelf, then tells the page how many (message 805).
 */
public class ShelfFileLoader extends FileLoadTask {
    public final ArrayList<FileItem> items;

    public ShelfFileLoader(ArrayList<FileItem> items, Handler handler) {
        super(handler);
        this.items = new ArrayList<>(items);
    }

    @Override
    public void load(int sortType) {
        send(809, 0, APP.getString(R.string.file_adding_to_shelf));
        FileItemHelper helper = new FileItemHelper();
        int count = 0;
        for (FileItem item : items) {
            // Labels and folders are skipped; a file already on the shelf still counts, since
            // addFile returns its existing book, while unselected files and failed inserts do not.
            if (!item.isLabel() && !item.isDirectory() && helper.addFile(item, true, true) != null) {
                allList.add(item);
                count++;
            }
        }
        send(805, count, null);
    }
}
