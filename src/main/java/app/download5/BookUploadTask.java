/*
 * Posts one book's metadata as a form-encoded request and reports the outcome through the
 * inherited UploadCallback. upload reads the name, ID, type and file size from the BookItem and
 * builds a JSON packet from them plus the chapterCount and features fields. It sends the packet
 * with a fresh HttpSender bound to the shared httpListener, which maps channel event 0 to onError
 * and event 7 to onSuccess, each given the filePath field. setChapterCount and setFeatures must be
 * called before upload, because buildUploadJson reads those fields when the request is built.
 */
package app.download5;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.net.URLEncoder;
import java.util.ArrayList;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookUploadTask extends UploadTask {

    public HttpSender sender;

    // 章节数目
    public int chapterCount;
    // 特性
    public ArrayList<String> features;

    public BookUploadTask(String url) {
        super(url);
        // The listener must exist before upload runs, since upload hands httpListener to each new
        // sender.
        initCallback();
    }

    @Override
    public void upload(BookItem book, String cookie, int catalogVersion) {
        if (book == null)
            return;
        String bookName = book.mName;
        int bookID = book.mBookID;
        long bookSize;
        int bookType = book.mType;

        this.cookie = cookie;
        this.filePath = book.mFile;
        // filePath is kept on the task because the listener reports it when the response event
        // arrives.
        bookSize = FILE.getSize(this.filePath);

        String data = "";
        // Type 1 sends an empty bookid; type 10 sends the real ID. Any other type leaves data as
        // "", and that empty body is still posted. Example:
        // "bookid=&booktype=1&version=5&parameter=...".
        if (bookType == 1) {
            // 上传数据封包
            String json = buildUploadJson(bookName, bookSize, bookType);
            // A null packet means building the JSON threw, so the upload is abandoned and nothing
            // is posted.
            if (json == null)
                return;
            data = BookKeys.KEY_BOOK_ID + "=" + "" + "&" + BookKeys.KEY_BOOK_TYPE + "=" + bookType + "&"
                    + BookKeys.KEY_VERSION + "=" + catalogVersion;
            // The JSON is URL-encoded so its quotes, braces and ampersands stay inside the single
            // parameter value.
            data += "&parameter=" + URLEncoder.encode(json);
        }
        else if (bookType == 10) {
            // 上传数据封包
            String json = buildUploadJson(bookName, bookSize, bookType);
            if (json == null)
                return;
            data = BookKeys.KEY_BOOK_ID + "=" + bookID + "&" + BookKeys.KEY_BOOK_TYPE + "="
                    + bookType + "&" + BookKeys.KEY_VERSION + "=" + catalogVersion;
            data += "&parameter=" + URLEncoder.encode(json);
        }

        try {
            // A new sender and channel are made on each call; any exception here, including from
            // the UTF-8 encoding, is only printed.
            sender = new HttpSender();
            sender.configure(url, cookie, httpListener);
            sender.send(data.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    /**
     * Builds {"head":{bookname, booktype, booksize, chapcount, version:0}, "features":[...]}; a
     * null features list yields an empty array, and any exception returns null. The head version
     * is always 0, while the form body carries catalogVersion.
     */
    private String buildUploadJson(String bookName, long bookSize, int bookType) {
        try {
            JSONObject rootObject = new JSONObject();
            JSONObject head = new JSONObject();
            JSONArray features = new JSONArray();

            head.put(BookKeys.KEY_BOOK_NAME, bookName);
            head.put(BookKeys.KEY_BOOK_TYPE, bookType);
            head.put(BookKeys.KEY_BOOK_SIZE, bookSize);
            head.put(BookKeys.KEY_CHAP_COUNT, chapterCount);
            head.put(BookKeys.KEY_VERSION, 0);
            rootObject.put(SectionKeys.KEY_HEAD, head);
            if (this.features != null) {
                for (int i = 0; i < this.features.size(); i++)
                    features.put(this.features.get(i));
            }
            rootObject.put(SectionKeys.KEY_FEATURES, features);
            return rootObject.toString();
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    private void initCallback() {
        // Reads filePath when the event arrives, so it reports whichever path the latest upload
        // call stored; event types other than 0 and 7 do nothing, and nothing fires while no
        // callback is set.
        httpListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object param) {
                // 0: 请求出错, 7: 请求完成
                switch (eventType) {
                    case 0:
                        if (callback != null) {
                            callback.onError(filePath);
                        }
                        break;
                    case 7:
                        if (callback != null) {
                            callback.onSuccess(filePath);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Wraps one HttpChannel per upload; configure must run before send, because send uses the
     * channel that configure creates.
     */
    public class HttpSender {
        public HttpChannel httpChannel;
        public String url;
        public String cookie;

        public void configure(String url, String cookie, HttpEventListener callback) {
            this.url = url;
            this.cookie = cookie;
            httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(callback);
        }

        public void send(byte[] data) {
            if (data == null)
                return;

            // URL.appendURLParam extends the task URL before posting, and the Content-Type header
            // matches the key=value&... body built by upload.
            String newUrl = URL.appendURLParam(url);
            httpChannel.addHeader("Content-Type", "application/x-www-form-urlencoded");
            httpChannel.post(newUrl, data, cookie);
        }
    }

    /**
     * Names of the packet's two top-level JSON sections.
     */
    public class SectionKeys {
        public static final String KEY_HEAD = "head";
        public static final String KEY_FEATURES = "features";
    }

    /**
     * Key names used both inside the head object and in the form body.
     */
    public class BookKeys {
        public static final String KEY_BOOK_ID = "bookid";
        public static final String KEY_BOOK_NAME = "bookname";
        public static final String KEY_BOOK_SIZE = "booksize";
        public static final String KEY_CHAP_COUNT = "chapcount";
        public static final String KEY_BOOK_TYPE = "booktype";
        public static final String KEY_VERSION = "version";
    }
}
