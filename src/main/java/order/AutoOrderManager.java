package order;

import android.util.SparseBooleanArray;

/** The auto-buy choices made while reading, per book id, until they are saved into the books. */
public class AutoOrderManager {
    private static final AutoOrderManager INSTANCE = new AutoOrderManager();
    public final SparseBooleanArray choices = new SparseBooleanArray();

    public static AutoOrderManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean contains(int bookId) {
        return choices.indexOfKey(bookId) >= 0;
    }

    public synchronized boolean isAutoOrder(int bookId) {
        return choices.get(bookId);
    }

    public synchronized void setAutoOrder(int bookId, boolean auto) {
        choices.put(bookId, auto);
    }

    public synchronized void clear() {
        choices.clear();
    }
}
