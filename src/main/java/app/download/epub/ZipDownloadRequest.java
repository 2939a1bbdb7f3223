package app.download.epub;

/**
 * Fetches one file of a serialized EPUB (its header, public resources, chapter list or the zip of
 * all three) to its path. A request made for a zip checks that the body is one.
 */
public class ZipDownloadRequest extends HttpRequestTask {
    public final int bookId;
    public final String url;
    public final String path;
    public final boolean checkType;
    public final String type;

    public ZipDownloadRequest(int bookId, String url, String path) {
        this(bookId, url, path, false, null);
    }

    public ZipDownloadRequest(int bookId, String url, String path, boolean checkType, String type) {
        this.bookId = bookId;
        this.url = url;
        this.path = path;
        this.checkType = checkType;
        this.type = type;
    }

    @Override
    public void onStart() {
        getBytes(url);
    }

    @Override
    public void onAnswer(Object data) {
        byte[] body = (byte[]) data;
        if (checkType && "zip".equals(type) && (body.length < 2 || body[0] != 'P' || body[1] != 'K')) {
            onError("not a zip: " + url);
        } else if (!save(body, path)) {
            onError("can't write " + path);
        } else {
            onComplete(path);
        }
    }

    @Override
    public int getBookId() {
        return bookId;
    }
}
