package push2;

import com.torbedor.iReader.app.PATH;

/**
 * A book sent by a "put on shelf" push: id, name, download address, file name, update text and
 * catalogue data.
 */
public class PushBookInfo {
    public int bookId;
    public String name;
    public String url;
    public String fileName;
    public String updateInfo;
    public int catalogType;
    public int genreId;
    public String genreName;
    public int orderId;

    /** Where the book's file is kept: the books folder and its file name. */
    public String getFilePath() {
        return PATH.getBookDir() + fileName;
    }
}
