package model;

/**
 * A book on the user's cloud shelf.
 */
public class BookInfo {
    public String bookId;
    public String bookName;
    public String author;
    public int type;
    /** When the book went to the cloud shelf (ms); the list shows the newest first. */
    public long updateTime;
}
