/*
 * Runs on the thread that FileLoadTask.start opens and builds a list of FileItems in one of two
 * modes. Before listing it sends 809 with a start message when scanning, or 807 with the folder's
 * path otherwise; either way the result is sorted, kept in allList and sent as 802.
 */
package fileloader;

import android.os.Handler;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.vellelor.cata.akmh.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import filelist.FileItemCallback;

/**
 * Lists a folder (its folders and the files of the chosen types), or with fromSdCard scans the
 * whole storage under it for the chosen types, reporting each file found. The list goes to the
 * page with message 802, sorted by the sort type.
 */
public class PathFileLoader extends FileLoadTask {
    public final String path;
    public final String[] extensions;
    public final boolean fromSdCard;
    public FileItemCallback callback;

    public PathFileLoader(String path, Handler handler, String[] extensions, boolean fromSdCard) {
        super(handler);
        this.path = path;
        this.extensions = extensions;
        this.fromSdCard = fromSdCard;
    }

    public void setCallback(FileItemCallback callback) {
        this.callback = callback;
    }

    @Override
    public void load(int sortType) {
        ArrayList<FileItem> files = new ArrayList<>();
        if (fromSdCard) {
            send(809, 0, APP.getString(R.string.file_search_start));
            scan(new File(path), files);
        } else {
            send(807, 0, path);
            // A path that can't be read or is not a folder gives null, treated as having no
            // children.
            File[] children = new File(path).listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (!child.isHidden() && (child.isDirectory() || isChosenType(child))) {
                    files.add(new FileItem(child));
                }
            }
        }
        // After a cancel, send drops the 802 message, though the partial list is still sorted and
        // stored.
        sort(files, sortType);
        allList = files;
        send(802, 0, files);
    }

    private void scan(File dir, ArrayList<FileItem> found) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            // Cancelling stops the recursive walk at the next child; hidden folders are skipped,
            // but hidden files of a chosen type are kept.
            if (cancelled) {
                return;
            }
            if (child.isDirectory() && !child.isHidden()) {
                scan(child, found);
            } else if (isChosenType(child)) {
                FileItem item = new FileItem(child);
                found.add(item);
                if (callback != null && !cancelled) {
                    // The position is the running count, so the third file found reports 3.
                    callback.onItemAction(item, found.size());
                }
            }
        }
    }

    private boolean isChosenType(File file) {
        // Matching ignores case on both sides, so "Book.EPUB" matches extension "epub"; with no
        // extensions nothing matches and a folder listing holds only folders.
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions == null ? new String[0] : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
