package com.torbedor.iReader.read.Book;

/**
 * One row of the local book table (booklist), as DBAdapter reads and writes it.
 */
public class BookItem {
    /** Row id in booklist. */
    public long mID = -1;
    /** The book's id at its online source; 0 for a local file. */
    public int mBookID;
    public String mFile;
    public String mName;
    public String mAuthor;
    public String mCoverPath;
    public int mType;
    /** Shelf folder (class) the book belongs to; empty or "书架" means the shelf's top level. */
    public String mClass;
    public long mReadTime;
    public String mReadPosition;
    /** A catalog book's (type 5) resource: its kind (1 reports the resource's id), name, id, version. */
    public int mResourceType;
    public String mResourceName;
    public int mResourceId;
    public int mResourceVersion;
    /** Percent read, 0 to 100. */
    public float mReadPercent;
    /** Zoom and scroll position of a page-layout (office) book. */
    public int mReadZoom;
    public float mReadOffsetX;
    public float mReadOffsetY;
    /** Where the book came from (the source codes of the openers). */
    public int mBookSrc;
    /** The address the book downloads from. */
    public String mDownUrl;
    public int mDownStatus;
    public int mDownTotalSize;
    public int mNewChapCount;
    /** 1 when the next chapters are bought by themselves as they come. */
    public int mAutoOrder;
    /** The text that the page last read starts with. */
    public String mReadSumary;
    public int mChapterCount;
    /** 1 when the book is complete. */
    public int mBookOverStatus;
    /** Initials of the name in pinyin, upper case. */
    public String mPinYin;
    /** Full pinyin of the name, lower case. */
    public String mPinYinAll;

    public BookItem() {
    }

    /** A new local book for the file, named after it. */
    public BookItem(String path) {
        mFile = path;
        mName = com.torbedor.iReader.tools.FILE.getNameNoPostfix(path);
    }

    /** A magazine issue: its resource type is the magazine's (5). */
    public boolean isMagazine() {
        return mResourceType == 5;
    }

    /** A serial book whose chapters are all out: the known count reached the total. */
    public boolean isEnd() {
        return mChapterCount > 0 && mNewChapCount >= mChapterCount;
    }
}
