package app.download.epub;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

import app.task.DownloadListener;
import http.HttpEvent;
import http.HttpEventListener;
import web.WebLauncher;

/**
 * Buys a paid book pack: the server's fee page gets the request (for a scanned QR book:
 * {"Action": "QRDownload", "Data": the book}) and takes the payment; nothing is unlocked here.
 * Before a pack of a serialized EPUB downloads, the server says whether the user may have its
 * chapters (free or bought): then it gives the pack's address, else its fee page, which opens
 * unless the request is quiet.
 */
public class PackFeeRequester {
    private static final PackFeeRequester instance = new PackFeeRequester();

    public static PackFeeRequester getInstance() {
        return instance;
    }

    public void request(JSONObject param) {
        String url = URL.appendURLParam(URL.URL_PACK_FEE) + "&data=" + Uri.encode(param.toString());
        WebLauncher.openUrl(APP.getCurrActivity(), url, false);
    }

    /**
     * Asks for the pack from info.startIndex (url: the book's key address); a pack that the user
     * may have downloads in the given mode with its progress to the listener, else the fee page
     * opens. The fee callback hears the outcome: the task and the pack's address, or the fee page.
     */
    public void requestPack(int mode, String url, ChapPackFeeInfo info, DownloadListener feeCallback,
                            ChapPackDownloadTask.ProgressListener progressListener) {
        ask(mode, url, info, feeCallback, progressListener, null, false);
    }

    /**
     * Caches one chapter of a serialized EPUB as a pack of its own; step and done hear when it
     * ends (quiet: no progress shown, and no fee page opens for a chapter not bought).
     */
    public void downloadChapter(int bookId, int chapterId, DownloadListener step, DownloadListener done, boolean quiet) {
        ChapPackFeeInfo info = new ChapPackFeeInfo();
        info.bookId = bookId;
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        info.bookName = book != null ? book.mName : String.valueOf(bookId);
        info.startIndex = chapterId;
        info.endIndex = chapterId;
        ask(ChapPackDownloadTask.MODE_PAID, URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId), info, step, null, done, quiet);
    }

    private void ask(final int mode, String url, final ChapPackFeeInfo info, final DownloadListener callback,
                     final ChapPackDownloadTask.ProgressListener progressListener, final DownloadListener done, final boolean quiet) {
        // Without a network nothing is asked, as the chapter task fails before its requests.
        if (Device.getNetType() == -1) {
            fail(callback, done, "HTTP.NET_TYPE_INVALID");
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, final int eventType, final Object data) {
                if (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR) {
                    return;
                }
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        answer(mode, info, callback, progressListener, done, quiet, eventType == HttpChannel.EVENT_STRING ? (String) data : null);
                    }
                });
            }
        });
        channel.getUrlString(url + "&startChapID=" + info.startIndex + (info.endIndex > 0 ? "&endChapID=" + info.endIndex : ""));
    }

    private void answer(int mode, ChapPackFeeInfo info, DownloadListener callback,
                        ChapPackDownloadTask.ProgressListener progressListener, DownloadListener done, boolean quiet, String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONObject body = json.getJSONObject("body");
            if (json.getInt("code") == 0 && body.has("downloadURL")) {
                info.downloadURL = body.getString("downloadURL");
                ChapPackDownloadTask task = new ChapPackDownloadTask(new BookCatalog(), info, mode);
                task.setProgressListener(progressListener);
                task.addListener(callback);
                task.addListener(done);
                DownloadManager.getInstance().addTask(task);
                return;
            }
            if (json.getInt("code") == 0 && body.has("feeURL")) {
                if (!quiet) {
                    WebLauncher.openUrl(APP.getCurrActivity(), body.getString("feeURL"), false);
                }
                fail(callback, done, body.getString("feeURL"));
                return;
            }
        } catch (JSONException | NullPointerException e) {
            // no answer, or not one of the two: the request failed
        }
        fail(callback, done, text);
    }

    private static void fail(DownloadListener callback, DownloadListener done, Object data) {
        if (callback != null) {
            callback.onResult(null, false, data);
        }
        if (done != null) {
            done.onResult(null, false, data);
        }
    }
}
