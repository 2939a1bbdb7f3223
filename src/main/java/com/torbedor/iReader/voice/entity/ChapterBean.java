package com.torbedor.iReader.voice.entity;

/**
 * A chapter of a voice book.
 */
public class ChapterBean {
    /** The online id of the book the chapter belongs to. */
    public int mBookId;
    /** The book's type (26 or 27 for voice books), its name and the chapter's. */
    public int mType;
    public String mBookName;
    public String mChapterName;
}
