package com.torbedor.iReader.JNI.runtime;

/**
 * What the layout core reads from an opened book's file: its name, author and ids.
 */
public class Book_Property {
    public String mBookName;
    public String mBookAuthor;
    public int mBookId;
    public int mBookType;

    public String getBookName() {
        return mBookName;
    }

    public String getBookAuthor() {
        return mBookAuthor;
    }

    public int getBookId() {
        return mBookId;
    }

    public int getBookType() {
        return mBookType;
    }
}
