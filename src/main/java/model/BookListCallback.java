package model;

import java.util.ArrayList;

/**
 * The answer of a cloud shelf page: its books, or an error message.
 */
public interface BookListCallback {
    void onLoaded(int pageIndex, ArrayList<BookInfo> books, int totalPages, int totalBooks);

    void onError(String msg);
}
