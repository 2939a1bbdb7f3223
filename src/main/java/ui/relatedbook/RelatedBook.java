package ui.relatedbook;

import java.util.List;

/**
 * The server's related books of a book (the body of /zybk/api/book/relateting): how many there are
 * and the list.
 */
public class RelatedBook {
    public String count;
    public List<Book> list;

    /** One related book. */
    public static class Book {
        public String bookId;
        public String bookName;
        public String author;
        public String pic;
    }
}
