/*
 * Keeps one shared list of open bookshelf popups so they can all be closed together. Before each
 * showing popup is dismissed, the ReadStatistics flag that matches its arrow mode is set to false.
 */
package app.shelf;

import java.util.ArrayList;
import java.util.List;

import app.readtime.ReadStatistics;

import app.bookshelf.BookshelfPopWindow;

public class ShelfDialogManager {

    /**
     * Created on the first getInstance call, under the class lock.
     */
    public static ShelfDialogManager instance;

    public static ShelfDialogManager getInstance() {
        synchronized (ShelfDialogManager.class) {
            if (instance == null) {
                instance = new ShelfDialogManager();
            }
        }
        return instance;
    }

    /**
     * Popups are held in insertion order, and addDialog does not reject duplicates.
     */
    public List<BookshelfPopWindow> dialogs = new ArrayList<BookshelfPopWindow>();

    public void addDialog(BookshelfPopWindow pop) {
        dialogs.add(pop);
    }

    public void removeDialog(BookshelfPopWindow pop) {
        // Removes only the first matching entry when a popup was added twice.
        dialogs.remove(pop);
    }

    public void clearDialogs() {
        if (dialogs == null) {
            return;
        }
        dialogs.clear();
    }

    public void dismissDialogs() {
        if (dialogs == null || dialogs.size() == 0) {
            return;
        }
        // A copy is walked: dismiss() removes the popup from dialogs.
        for (BookshelfPopWindow pop : new ArrayList<BookshelfPopWindow>(dialogs)) {
            // Popups that are not showing are skipped and stay in the list.
            if (pop != null && pop.isShowing()) {
                int arrowMode = pop.getArrowMode();
                switch (arrowMode) {
                    case 1:
                        ReadStatistics.getInstance().setFlag("read_time", false);
                        break;
                    case 2:
                        ReadStatistics.getInstance().setFlag("local_book", false);
                        break;
                    // Case 3 falls into default, which only breaks, so it behaves like the other
                    // cases.
                    case 3:
                        ReadStatistics.getInstance().setFlag("read_history", false);
                    default:
                        break;
                }
                pop.dismiss();
            }
        }
    }
}
