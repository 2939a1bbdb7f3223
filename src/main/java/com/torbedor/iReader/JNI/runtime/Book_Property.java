package com.torbedor.iReader.JNI.runtime;

/**
 * What the layout core reads from an opened book's file: its name, author, ids and kind.
 */
public class Book_Property {
    public String mBookName;
    public String mBookAuthor;
    public int mBookId;
    public int mBookType;
    public int mBookMagazineId;
    public int mZYBookType;
    public String mBookMagazineName;
    public boolean mZYEpub;
    public boolean mZYEpubTrail;
    /** A fine book not made from an EBK file: laid out finer. */
    public boolean isFineBookNotFromEbk;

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

    public int getBookMagazineId() {
        return mBookMagazineId;
    }

    public int getZYBookType() {
        return mZYBookType;
    }

    public String getBookMagazineName() {
        return mBookMagazineName;
    }

    public boolean isZYEpub() {
        return mZYEpub;
    }

    public boolean isZYEpubTrail() {
        return mZYEpubTrail;
    }

    /** An online book (EBK3, 10, or serialized EPUB, 24): its chapters come from the server. */
    public boolean isOnline() {
        return mBookType == 10 || mBookType == 24;
    }
}
