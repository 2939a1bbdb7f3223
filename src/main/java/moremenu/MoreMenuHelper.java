/*
 * Builds the reading screen's more-menu popup as a column of buttons and shows it through
 * WindowControl under WINDOW_ID. Each button carries a numeric action id. Tapping it dismisses the
 * popup and then calls listener.onMenuBar with the window's id, that action id, 0 and the pos
 * given to show. Buttons appear in the order they are added. The add-to-shelf and drift-bottle
 * entries appear only when their flags are true.
 */
package moremenu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.cata.akmh.R;

/**
 * The reading menu's "more" list: add to shelf (18), update notice on or off (21), add (3) or
 * remove (16) the bookmark, book detail (43), book circle (8), reward (12), report (22), more books
 * (38) and drift bottle (44). A tap closes the list and goes to the menu bar listener with the
 * entry's id. The circle's unread count is "circle_recent_count" + book id.
 */
public class MoreMenuHelper {
    public static final int WINDOW_ID = 800000000;
    public final int bookId;

    public MoreMenuHelper(int bookId) {
        this.bookId = bookId;
    }

    /**
     * Reads the count that SPHelper holds under "circle_recent_count" followed by the id, for
     * example "circle_recent_count123". It returns 0 when nothing is stored.
     */
    public static int getUnreadCount(int bookId) {
        return SPHelper.getInstance().getInt("circle_recent_count" + bookId, 0);
    }

    public void show(Activity activity, final WindowControl control, final ListenerMenuBar listener, boolean showAddShelf,
                     boolean updateNotify, boolean showDetailOnly, boolean showListen, final int pos, int width, Bitmap screenshot,
                     boolean bookmarked, boolean showShare, boolean showDriftBottle) {
        final WindowBase window = new WindowBase(activity);
        if (showAddShelf) {
            add(window, control, listener, 18, R.string.add_to_bookshelf, pos);
        }
        // The label names the action a tap will take: with notices on it offers to turn them off.
        // Both states send id 21.
        add(window, control, listener, 21, updateNotify ? R.string.more_update_notify_off : R.string.more_update_notify_on, pos);
        // A bookmarked page gets id 16 with the remove label; otherwise it gets id 3 with the add
        // label.
        add(window, control, listener, bookmarked ? 16 : 3, bookmarked ? R.string.more_bookmark_remove : R.string.more_bookmark_add, pos);
        add(window, control, listener, 43, R.string.more_book_detail, pos);
        add(window, control, listener, 8, R.string.more_book_circle, pos);
        add(window, control, listener, 12, R.string.more_reward, pos);
        add(window, control, listener, 22, R.string.more_report, pos);
        add(window, control, listener, 38, R.string.more_more_books, pos);
        if (showDriftBottle) {
            add(window, control, listener, 44, R.string.more_drift_bottle, pos);
        }
        // The window is shown under the same WINDOW_ID that each button's click later dismisses.
        control.show(WINDOW_ID, window);
    }

    private void add(final WindowBase window, final WindowControl control, final ListenerMenuBar listener, final int id,
                     int labelRes, final int pos) {
        Button entry = new Button(window.getContext());
        entry.setText(labelRes);
        entry.setTag(id);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the listener runs, so it is closed before the
                // chosen action starts.
                control.dissmiss(WINDOW_ID);
                listener.onMenuBar(window.getId(), id, 0, pos);
            }
        });
        window.addView(entry);
    }
}
