/*
 * Base for an upload job: it holds the target URL, cookie, file path, HTTP listener and result
 * callback, and leaves upload to subclasses, which report each result through UploadCallback with
 * the file path.
 */
package app.download5;

import com.torbedor.iReader.read.Book.BookItem;

import http.HttpEventListener;

public abstract class UploadTask {
    public String url;

    public String cookie;

    public String filePath;

    public HttpEventListener httpListener;

    public UploadTask(String url) {
        this.url = url;
    }

    public abstract void upload(BookItem bookItem, String cookie, int catalogVersion);

    public UploadCallback callback;

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public interface UploadCallback {
        void onSuccess(String path);

        void onError(String path);
    }
}
