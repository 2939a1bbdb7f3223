/*
 * Holds one pending order or download request for a book or chapter and drives it from an HTTP
 * GET, through the server's charging reply, to the download manager that fits its type.
 * startRequest records the path, type and URL, opens a new HttpChannel and routes its events: code
 * 0 undoes the queued task, code 5 stores the body and passes it to handleResult, and code 10 may
 * hand a redirect to an in-app page. handleResult parses the JSON for each type and may call
 * startRequest again with type 5 or 9 to place the order itself, so one instance can run several
 * requests in a row. A non-zero bookId doubles as the pending flag, and finish and release clear
 * it.
 */
package app.order;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.HashMap;
import java.util.Iterator;

import launch.BookOpener;

import app.core.StringRes;

import cartoon.CartoonChapterInfo;

import download.ChapterCacheManager;
import download.ChapterBindManager;
import download.ChapterLoadQueue;
import download.PackDownloadManager;
import download.DownloadManager;

import app.download5.ReadRecordManager;

import app.cartoon.download.CartoonHeadManager;

import common.StringUtil;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderTask {
    public String bookPath;
    public String bookName;
    public int bookId;
    public int type;
    public String chapterPath;
    public String downloadUrl;
    /**
     * Extra options merged in by putParams and passed to startBookDownload in finish; finish also
     * puts getDRMAuth false and bookVersion 0 here, overwriting any earlier values for those keys.
     */
    public HashMap<String, Object> params = new HashMap();
    /**
     * The current request; startRequest cancels any earlier channel before replacing it, and
     * release cancels it.
     */
    public HttpChannel channel;
    public String orderUrl;
    /**
     * Set together with contentType only when a body event (code 5) arrives.
     */
    public String responseBody;
    public String contentType;
    /**
     * Type codes; the methods below compare against the raw numbers, so 9, 10 and 11 there mean
     * TYPE_ORDER_BACKGROUND, TYPE_ORDER_EPUB and TYPE_ORDER_EPUB_BACKGROUND.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CHAPTER_DOWNLOAD = 1;
    public static final int TYPE_CHAPTER_CHARGE = 2;
    public static final int TYPE_BOOK_DOWNLOAD = 3;
    public static final int TYPE_BOOK_CHARGE = 4;
    public static final int TYPE_EPUB_DOWNLOAD = 5;
    public static final int TYPE_PACK_DOWNLOAD = 6;
    public static final int TYPE_BANCH_DOWNLOAD = 7;
    public static final int TYPE_BANCH_URL = 8;
    public static final int TYPE_ORDER_EPUB = 10;
    public static final int TYPE_ORDER_BACKGROUND = 9;
    public static final int TYPE_ORDER_EPUB_BACKGROUND = 11;

    public OrderTask() {
    }

    /**
     * Zeroing bookId makes isPending false, and makes finish take the chapter-cache branch for
     * types 2 to 5 instead of a whole-book download.
     */
    public void clearBookId() {
        this.bookId = 0;
    }

    /**
     * For the comic-head types 9, 10 and 11, the head task keyed by chapterPath is also cancelled.
     */
    public void release() {
        if (this.channel != null) {
            this.channel.cancel();
        }

        this.bookId = 0;
        if (this.type == 9 || this.type == 11 || this.type == 10) {
            CartoonHeadManager.getInstance().cancelTask(this.chapterPath);
        }

    }

    public String getBookName() {
        return this.bookName;
    }

    public String getBookPath() {
        return this.bookPath;
    }

    public String getOrderUrl() {
        return this.orderUrl;
    }

    public String getResponseBody() {
        return this.responseBody;
    }

    public String getChapterPath() {
        return this.chapterPath;
    }

    public int getType() {
        return this.type;
    }

    public boolean isPending() {
        return this.bookId != 0;
    }

    /**
     * Called once no further charging is needed, to hand the task to the right download component;
     * type 3 keeps the progress dialog up, and every other type hides it.
     */
    public void finish() {
        if (this.type != 3) {
            APP.hideProgressDialog();
        }

        switch(this.type) {
            case 1:
                DownloadManager.getInstance().addTask(this.chapterPath, this.downloadUrl);
                DownloadManager.getInstance().startTask(this.chapterPath, this.downloadUrl);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // With a book id set, the old book file and its cache file are deleted first, so
                // the whole book downloads afresh with bookVersion 0 and getDRMAuth false.
                if (this.bookId != 0) {
                    FILE.delete(this.bookPath);
                    FILE.delete(PATH.getBookCachePathNamePostfix(this.bookPath));
                    this.params.put("getDRMAuth", false);
                    this.params.put("bookVersion", 0);
                    DownloadManager.getInstance().startBookDownload(this.bookId, this.bookPath, 0, (String)null, this.bookName, this.params);
                    this.bookId = 0;
                } else {
                    // Without a book id, only the chapter is cached, and type 3 gets no download
                    // tip.
                    ChapterCacheManager.getInstance().addTask(this.chapterPath);
                    ChapterCacheManager.getInstance().startTask(this.chapterPath, this.downloadUrl);
                    if (this.type != 3) {
                        ChapterCacheManager.showDownloadTip(StringRes.TIP_DOWNLOAD, this.chapterPath);
                    }
                }
                break;
            case 6:
                PackDownloadManager.getInstance().showDownloadTip(StringRes.TIP_DOWNLOAD, this.chapterPath);
                PackDownloadManager.getInstance().startPackDownload(this.chapterPath);
                break;
            case 7:
                ChapterLoadQueue.getInstance().startTask(this.chapterPath, this.downloadUrl);
                break;
            case 8:
                // For type 8, bookId holds the file id that the Banch branch of handleResult
                // stored, along with its URL.
                ChapterBindManager.getInstance().startDownload(this.bookId);
                break;
            default:
                break;
        }

        // Cleared for every type, so isPending is false after finish.
        this.bookId = 0;
    }

    /**
     * A non-zero bookId marks the task pending and switches finish to the whole-book download for
     * types 2 to 5.
     */
    public void setBookInfo(int bookId, String bookPath, String bookName) {
        this.bookId = bookId;
        this.bookPath = bookPath;
        this.bookName = bookName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Copies each entry into params, overwriting keys that are already present and keeping keys
     * the argument lacks; a null map throws NullPointerException.
     */
    public void putParams(HashMap<String, Object> params) {
        Iterator it = params.keySet().iterator();

        while(it.hasNext()) {
            String key = (String)it.next();
            Object value = params.get(key);
            this.params.put(key, value);
        }

    }

    /**
     * filePath becomes chapterPath, the key every manager uses for this task; calling this again,
     * as handleResult does, cancels the previous channel first.
     */
    public void startRequest(String orderUrl, String filePath, int type) {
        if (this.channel != null) {
            this.channel.cancel();
        }

        this.chapterPath = filePath;
        this.type = type;
        this.orderUrl = orderUrl;
        this.channel = new HttpChannel();
        this.channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object msg) {
                // Code 0 removes the task queued for the current type and posts a message, code 5
                // carries the body, code 10 carries the response headers, and other codes are
                // ignored.
                switch(what) {
                    case 0:
                        // Reads the type at event time, so a type changed later (for example to 8
                        // by handleResult) decides the cleanup.
                        switch(OrderTask.this.type) {
                            case 1:
                                DownloadManager.getInstance().removeTask(OrderTask.this.chapterPath);
                                APP.sendMessage(120, OrderTask.this.chapterPath);
                                return;
                            case 4:
                            case 5:
                                // Types 4 and 5 have their own path only for .epub files; other
                                // paths fall through to the chapter-cache cleanup with message
                                // 112, as do types 0, 2, 3 and 8.
                                if (OrderTask.this.chapterPath.endsWith(".epub")) {
                                    ChapterCacheManager.getInstance().removeTask(OrderTask.this.chapterPath);
                                    APP.sendMessage(-119, OrderTask.this.chapterPath);
                                    return;
                                }
                                break;
                            case 6:
                                PackDownloadManager.getInstance().removeTask(OrderTask.this.chapterPath);
                                APP.sendMessage(119, OrderTask.this.chapterPath);
                                return;
                            case 7:
                                ChapterLoadQueue.getInstance().removeTask(OrderTask.this.chapterPath);
                                return;
                            case 9:
                            case 10:
                            case 11:
                                CartoonDownloader.getInstance().remove(OrderTask.this.chapterPath, OrderTask.this);
                                CartoonHeadManager.getInstance().finishTask("", OrderTask.this.chapterPath, false);
                                return;
                        }

                        ChapterCacheManager.getInstance().removeTask(OrderTask.this.chapterPath);
                        APP.sendMessage(112, OrderTask.this.chapterPath);
                        break;
                    case 5:
                        // Read before handleResult, which may call startRequest and replace
                        // this.channel.
                        OrderTask.this.contentType = OrderTask.this.channel.getResponseHeader("content-type");
                        OrderTask.this.responseBody = (String)msg;
                        OrderTask.this.handleResult(OrderTask.this.responseBody);
                        break;
                    case 10:
                        // A redirect to a hybrid page is opened in the app and ends this request.
                        try {
                            if (OrderTask.this.channel.interceptsRedirect()) {
                                HashMap<String, Object> headers = (HashMap)msg;
                                String location = (String)headers.get("location");
                                // Only a non-empty location that contains "hybrid", in any letter
                                // case, is taken over; the task is then removed under this call's
                                // filePath from both queues. Any exception, such as a failed cast
                                // of msg, is only logged.
                                if (!StringUtil.isEmpty(location) && location.toLowerCase().contains("hybrid")) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(location));
                                    BookOpener.launch(null, intent, LauncherByType.ORDER);
                                    DownloadManager.getInstance().removeTask(filePath);
                                    ChapterCacheManager.getInstance().removeTask(filePath);
                                    APP.hideProgressDialog();
                                    OrderTask.this.channel.cancel();
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                }

            }
        });
        this.channel.requestGet(orderUrl);
    }

    /**
     * Acts on the reply by type: 1, 2, 5 and 9 pass the raw body to the app as message 600; 3 and
     * 4 choose between a download and a further order request; 6 checks a pack order; 7 handles a
     * queued batch chapter; 10 and 11 go to handleOrderResult.
     */
    private void handleResult(String body) {
        switch(this.type) {
            case 1:
            case 2:
            case 5:
            case 9:
                CartoonDownloader.getInstance().remove(this.chapterPath, this);
                // A comic's head task leaves too: once bought, the chapter is asked for anew, with
                // the app's parameters of that moment.
                CartoonHeadManager.getInstance().detachTask(this.chapterPath);
                APP.hideProgressDialog();
                APP.sendMessage(600, body);
                break;
            case 3:
            case 4:
                try {
                    // The body must be a JSON object with Data.Charging and Data.DownloadInfo; a
                    // missing key or a non-object body throws and lands in the catch below.
                    JSONObject data = ((JSONObject) new JSONTokener(body).nextValue()).getJSONObject("Data");
                    JSONObject charging = data.getJSONObject("Charging");
                    JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
                    int fileId = downloadInfo.getInt("FileId");
                    int feeType = charging.getInt("FeeType");
                    // An .epub path is never downloaded here: it re-requests Charging.OrderUrl as
                    // type 5, whose reply then goes out as message 600.
                    if (this.chapterPath.endsWith(".epub")) {
                        this.startRequest(URL.appendURLParam(charging.getString("OrderUrl")), this.chapterPath, 5);
                        return;
                    }
                    this.downloadUrl = URL.appendURLParam(downloadInfo.getString("DownloadUrl"));
                    if (charging.has("NextCacheMaxNum")) {
                        int nextCacheMaxNum = charging.getInt("NextCacheMaxNum");
                        ChapterLoadQueue.getInstance().setNextCacheMaxNum(nextCacheMaxNum);
                    }
                    // A file id already in the read record goes straight to download, before any
                    // fee check.
                    if (ReadRecordManager.getInstance().contains(fileId)) {
                        CartoonDownloader.getInstance().startDownload(this.chapterPath);
                        return;
                    }
                    // Fee type 4 on a type-4 task downloads without placing an order.
                    if (feeType == 4 && this.type == 4) {
                        CartoonDownloader.getInstance().startDownload(this.chapterPath);
                        return;
                    }
                    int chapterId = PATH.getChapIDByChapPathName(this.chapterPath);
                    // An order is needed unless feeType is -1, or feeType is 2 and the file is
                    // already downloaded. For example, feeType 1 enters this branch, feeType 2
                    // with isDownloaded true goes on to the fee-2 block below, and -1 goes
                    // straight to download.
                    if (feeType != -1 && (feeType != 2 || !CartoonDownloader.isDownloaded(fileId))) {
                        if (chapterId > 0) {
                            ChapterCacheManager.getInstance().setChapterId(fileId, chapterId);
                        }
                        // Type 4 places the order by re-requesting as type 5; type 3 instead drops
                        // the cache task, sets charge state 1 and posts message 117.
                        if (this.type == 4) {
                            this.startRequest(URL.appendURLParam(charging.getString("OrderUrl")), this.chapterPath, 5);
                            break;
                        }
                        ChapterCacheManager.getInstance().removeTask(this.chapterPath);
                        ChapterCacheManager.getInstance().setChargeState(fileId, 1);
                        APP.sendEmptyMessage(117);
                        break;
                    }
                    // Here fee type 2 means the file is already downloaded. If its charge state is
                    // 0, the state is set to 1, and a type-3 task stops there while a type-4 task
                    // goes on; a second type-3 reply finds state 1 and continues to the download
                    // with &ao=1.
                    if (feeType == 2) {
                        if (ChapterCacheManager.getInstance().getChargeState(fileId) == 0) {
                            ChapterCacheManager.getInstance().setChargeState(fileId, 1);
                            if (this.type != 4) {
                                return;
                            }
                        }
                        if (chapterId > 0) {
                            ChapterCacheManager.getInstance().setChapterId(fileId, chapterId);
                        }
                        APP.sendEmptyMessage(607);
                        this.downloadUrl = this.downloadUrl + "&ao=1";
                    }
                    CartoonDownloader.getInstance().startDownload(this.chapterPath);
                    return;
                } catch (Exception e) {
                    LOG.E("json", "FEE_TPYE_CHAP_BACKGROUND");
                    if (this.type != 3 && this.type != 4) {
                        break;
                    }
                    // On a parse failure, the chapter leaves the cache queue and message 112 is
                    // posted, as when the request fails.
                    ChapterCacheManager.getInstance().removeTask(this.chapterPath);
                    APP.sendMessage(112, this.chapterPath);
                    break;
                }
            case 6:
                // The reply must have Result "chapPackDownload". Charging.status 0 marks the pack
                // as ordered, -1 calls finish to start the pack download, and any other value or
                // parse error removes the pack task with message 119.
                try {
                    JSONObject result = new JSONObject(body);
                    if (!result.getString("Result").equals("chapPackDownload")) {
                        throw new Exception();
                    }
                    int status = result.getJSONObject("Data").getJSONObject("Charging").getInt("status");
                    if (status == 0) {
                        APP.showToast(StringRes.TIP_PACK_ORDERED);
                        PackDownloadManager.getInstance().setPackOrdered(true);
                        APP.sendEmptyMessage(601);
                        break;
                    }
                    if (status != -1) {
                        throw new Exception();
                    }
                    this.finish();
                    break;
                } catch (Exception e) {
                    PackDownloadManager.getInstance().removeTask(this.chapterPath);
                    APP.sendMessage(119, this.chapterPath);
                    break;
                }
            case 7:
                try {
                    JSONObject data = ((JSONObject) new JSONTokener(body).nextValue()).getJSONObject("Data");
                    JSONObject charging = data.getJSONObject("Charging");
                    JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
                    this.downloadUrl = URL.appendURLParam(downloadInfo.getString("DownloadUrl"));
                    JSONObject banch = data.optJSONObject("Banch");
                    int fileId = downloadInfo.getInt("FileId");
                    int feeType = charging.getInt("FeeType");
                    // Unlike types 3 and 4, the cache limit is reset to 0 when NextCacheMaxNum is
                    // absent.
                    int nextCacheMaxNum = charging.has("NextCacheMaxNum") ? charging.getInt("NextCacheMaxNum") : 0;
                    ChapterLoadQueue.getInstance().setNextCacheMaxNum(nextCacheMaxNum);
                    // A chapter goes on only if feeType is -1, or feeType is 2, it is downloaded
                    // and maxCacheNum is non-zero; any other chapter is dropped from the queue by
                    // the catch, which also sets the limit to 0.
                    if (feeType != -1 && (feeType != 2 || !CartoonDownloader.isDownloaded(fileId) || ChapterLoadQueue.getInstance().maxCacheNum == 0)) {
                        throw new Exception();
                    }
                    // A non-empty Banch.Url turns the task into type 8: the file id goes into
                    // bookId and the URL is stored under it with ChapterBindManager, and finish
                    // for type 8 passes that id to ChapterBindManager.startDownload.
                    if (banch != null) {
                        String banchUrl = banch.optString("Url", "");
                        if (banchUrl != null && !banchUrl.equals("")) {
                            this.downloadUrl = banchUrl;
                            this.type = 8;
                            this.bookId = fileId;
                            ChapterLoadQueue.getInstance().removeTask(this.chapterPath);
                            ChapterBindManager.getInstance().putUrl(fileId, this.downloadUrl);
                            CartoonDownloader.getInstance().startDownload(this.chapterPath);
                            break;
                        }
                    }
                    // Without a Banch URL, the chapter downloads with &ao=1 appended, as in the
                    // fee-2 case of types 3 and 4.
                    this.downloadUrl = this.downloadUrl + "&ao=1";
                    CartoonDownloader.getInstance().startDownload(this.chapterPath);
                    break;
                } catch (Exception e) {
                    ChapterLoadQueue.getInstance().setNextCacheMaxNum(0);
                    ChapterLoadQueue.getInstance().removeTask(this.chapterPath);
                    break;
                }
            case 10:
            case 11:
                this.handleOrderResult(body);
                break;
            default:
                break;
        }

    }

    /**
     * Handles comic-head types 10 and 11. It downloads when no charge is needed; for type 11 with
     * an OrderUrl, it stores the parsed chapter and re-requests that URL as type 9. Any other
     * outcome, parse errors included, removes the task and ends the head task with false.
     */
    private void handleOrderResult(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject json1 = json.getJSONObject("Data");
            JSONObject json2 = json1.getJSONObject("Charging");
            JSONObject json3 = json1.getJSONObject("DownloadInfo");

            int feeType = json2.getInt("FeeType");
            int fileId = json3.getInt("FileId");
            if (json2.has("NextCacheMaxNum")) {
                int nextCacheMaxNum = json2.getInt("NextCacheMaxNum");
                ChapterLoadQueue.getInstance().setNextCacheMaxNum(nextCacheMaxNum);
            }

            String url = json3.getString("DownloadUrl");
            url = URL.appendURLParam(url);
            // Every fee-2 reply records a retry here, so a type-11 fee-2 reply that still needs an
            // order records twice.
            if (feeType == 2) {
                CartoonHeadManager.getInstance().recordRetry(this.chapterPath);
            }

            boolean hasDownloaded = CartoonDownloader.isDownloaded(fileId);
            // Same rule as in handleResult: a charge is needed unless feeType is -1, or feeType is
            // 2 and the file is already downloaded.
            if (feeType != -1 && (!hasDownloaded || feeType != 2)) {
                if (this.type == 11) {
                    String chargeUrl = json2.getString("OrderUrl");
                    CartoonHeadManager.getInstance().recordRetry(this.chapterPath);
                    if (!TextUtils.isEmpty(chargeUrl) && feeType != -1) {
                        CartoonChapterInfo chapter = new CartoonChapterInfo(body);
                        CartoonDownloader.getInstance().putChapter(this.chapterPath, chapter);
                        this.startRequest(URL.appendURLParam(chargeUrl), this.chapterPath, 9);
                        return;
                    }
                }
                // Type 10, or type 11 with an empty OrderUrl, ends in the catch through this
                // exception.
                throw new JSONException("");
            }

            // On success the head task gets the download URL with the app's parameters appended,
            // and true.
            CartoonDownloader.getInstance().startDownload(this.chapterPath);
            CartoonHeadManager.getInstance().finishTask(url, this.chapterPath, true);
        } catch (Exception e) {
            CartoonDownloader.getInstance().remove(this.chapterPath, this);
            CartoonHeadManager.getInstance().finishTask("", this.chapterPath, false);
            return;
        }

    }
}
