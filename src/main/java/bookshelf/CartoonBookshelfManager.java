package bookshelf;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The comics bought while the app runs, by book id. */
public enum CartoonBookshelfManager {
    INSTANCE;

    public final Set<String> purchased = Collections.synchronizedSet(new HashSet<String>());

    public void onBookPurchased(String bookId) {
        purchased.add(bookId);
    }
}
