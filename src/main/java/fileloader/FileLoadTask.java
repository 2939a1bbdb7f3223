package fileloader;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A file job of the local file browser, run on a thread of its own; it reports to the page's
 * handler by message codes (798-813) and stops reporting once cancelled.
 */
public abstract class FileLoadTask {
    public final Handler handler;
    public ArrayList<FileItem> allList = new ArrayList<>();
    public volatile boolean cancelled;

    public FileLoadTask(Handler handler) {
        this.handler = handler;
    }

    public void start(final int sortType) {
        new Thread("local-files") {
            @Override
            public void run() {
                load(sortType);
            }
        }.start();
    }

    public abstract void load(int sortType);

    public void cancel() {
        cancelled = true;
    }

    public void send(int what, int arg1, Object obj) {
        if (!cancelled) {
            Message msg = handler.obtainMessage(what, obj);
            msg.arg1 = arg1;
            handler.sendMessage(msg);
        }
    }

    /** Sort type 1 by name, 2 by time, 3 by type. */
    public static void sort(ArrayList<FileItem> files, int sortType) {
        Comparator<FileItem> comparator = sortType == 1 ? new FileItem.NameComparator()
                : sortType == 3 ? new FileItem.TypeComparator() : new FileItem.TimeComparator();
        Collections.sort(files, comparator);
    }
}
