/*
 * Plain holder of a book's metadata fields plus its page count, filled by toSummary.
 */
package notes.engine;

public class NoteSummary {
    public String title;
    public String bookName;
    public long size;
    public String author;
    public long modifiedAt;
    public int version;
    public String fixName;
    public int pageCount;
}
