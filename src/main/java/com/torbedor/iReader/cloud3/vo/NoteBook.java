package com.torbedor.iReader.cloud3.vo;

import java.io.Serializable;

/**
 * A notebook in the user's cloud: a book with its counts of bookmarks and notes.
 */
public class NoteBook implements Serializable {
    public String mUnique;
    public String mBookName;
    public int mBookType;
    public long mLastUpdateTime;
    public int mMarknums;
    public int mNotenums;
    public String mReadpercent;
    public String mReadpostion;
}
