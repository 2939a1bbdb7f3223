package com.torbedor.iReader.bookshelf.item;

/**
 * A book the user asked to be told about when its price drops, with the server's actions for it.
 */
public class PriceRemindBook {
    public int bookId;
    public String bookName;
    public String pic;
    public float price;
    public float remindPrice;
    /** The user already owns it. */
    public boolean isAsset;
    /** The action that reads the book, and the one that buys it. */
    public String readStr;
    public String buyStr;
    /** The book's detail page. */
    public String url;
}
