package online;

import com.torbedor.iReader.app.PATH;

/**
 * A book of an online list that can be put on the shelf: its id, name, download address, file name
 * and catalogue data.
 */
public class OnlineBookItem {
    public int bookId;
    public String name;
    public String url;
    public String fileName;
    public int catalogType;
    public int genreId;
    public String genreName;
    public int orderId;

    /** Where the book's file is kept: the books folder and its file name. */
    public String getFilePath() {
        return PATH.getBookDir() + fileName;
    }

    /** Usable when it has an id, a download address and a plain file name. */
    public boolean isValid() {
        return bookId > 0 && url != null && url.length() > 0 && fileName != null && fileName.length() > 0
                && !fileName.contains("/") && !fileName.contains("..");
    }
}
