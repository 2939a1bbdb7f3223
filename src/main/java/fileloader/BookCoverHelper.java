package fileloader;

import android.os.Handler;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.ArrayList;

/**
 * Collects the book files among the list's rows and hands them to the page (message 806).
 */
public class BookCoverHelper extends FileLoadTask {
    public final ArrayList<FileItem> items;

    public BookCoverHelper(ArrayList<FileItem> items, Handler handler) {
        super(handler);
        this.items = new ArrayList<>(items);
    }

    @Override
    public void load(int sortType) {
        for (FileItem item : items) {
            if (!item.isLabel() && !item.isDirectory() && item.getBookType() != FileItem.TYPE_UNKNOWN) {
                allList.add(item);
            }
        }
        send(806, 0, null);
    }
}
