/*
 * Plain holder of public fields describing one book's identity, source and finished state.
 */
package chapter.update;

public class BookUpdateInfo {
    public String bookId;
    public String bookName;
    public String coverUrl;
    public String author;
    public String downloadUrl;
    public String filePath;
    public boolean isFinished;
}
