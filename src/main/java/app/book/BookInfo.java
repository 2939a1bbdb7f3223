/*
 * Plain mutable record of a book's metadata and file location, with no behaviour.
 */
package app.book;

public class BookInfo {

    public int id;
    public String title;
    public String author;
    public String publisher;
    public String coverPath;
    public int chapterCount;
    public String format;
    public int size;
    public String filePath;

}
