/*
 * Sends one behavior event whose text joins the action, book id and book name with spaces.
 */
package app.stats;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Reports taps on book items.
 */
public class BookStatistics {

    public static void trackClick(String action, String bookId, String bookName) {
        BEvent.event("book_click " + action + " " + bookId + " " + bookName);
    }
}
