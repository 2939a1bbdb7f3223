package com.torbedor.iReader.bookshelf.item;

/**
 * A book seen on the shelf: which book, from where, at which shelf position.
 */
public class BookExposeEvent {
    public int mBookId;
    public String mBookName;
    public int mBookSrc;
    public int mPosition;
}
