package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * A chapter pack that the user may download: its book, its first and last chapter (-1: to the
 * book's end) and the address that lists its chapters page by page.
 */
public class ChapPackFeeInfo {
    public int bookId;
    public String bookName;
    public int startIndex;
    public int endIndex;
    public String downloadURL;
}
