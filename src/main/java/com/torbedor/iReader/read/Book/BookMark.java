package com.torbedor.iReader.read.Book;

/**
 * A bookmark of a book row (mBookID is the row's id): its position in the core's form, the percent
 * read there, the text it starts with and the time it was set.
 */
public class BookMark {
    public long mID;
    public long mBookID;
    public String mPositon;
    public float mPercent;
    public String mSummary;
    public int mStyle;
    public long mDate;
}
