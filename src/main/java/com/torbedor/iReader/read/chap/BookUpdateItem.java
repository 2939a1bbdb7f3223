package com.torbedor.iReader.read.chap;

/**
 * A shelf book whose updates are checked: its id and book type.
 */
public class BookUpdateItem {
    public int bookId;
    public int bookType;
}
