package app.shelf;

import app.book.BookHolder;

/**
 * The shelf's rules about which books count as the user's own.
 */
public class ShelfManager {
    public static final ShelfManager instance = new ShelfManager();

    public static ShelfManager getInstance() {
        return instance;
    }

    /**
     * A book the user shelved: not the "add more" tile (type 13), not a placeholder (type 29) and
     * not a shelf recommendation.
     */
    public boolean matchesPolicy(BookHolder book) {
        return book != null && book.bookType != 13 && book.bookType != 29 && !book.shelfRecommend;
    }
}
