package com.torbedor.iReader.voice.entity;

/**
 * A chapter of a voice book.
 */
public class ChapterBean {
    /** The online id of the book the chapter belongs to. */
    public int mBookId;
}
