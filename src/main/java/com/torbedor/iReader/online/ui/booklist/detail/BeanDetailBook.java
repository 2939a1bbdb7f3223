package com.torbedor.iReader.online.ui.booklist.detail;

/**
 * A book row of a book list: the book, or a paper book known by its ISBN, with the editor's state.
 */
public class BeanDetailBook extends AbsBeanDetail {
    public static final String ISBN_PREFIX = "isbn_";

    public String mBookId;
    public String mISBN;
    public final Temp temp = new Temp();

    public boolean isISBN() {
        return mISBN != null && !mISBN.isEmpty();
    }

    public String getISBNId() {
        return ISBN_PREFIX + mISBN;
    }

    /** What the editor changed: kept in the list, and the user's note on the book. */
    public static class Temp {
        public boolean checked = true;
        public String desc = "";
    }
}
