/*
 * Requests a comic's reading info for a book id and hands the parsed VIP, chapter, fee and ad
 * parts, or a failure, to one Callback, in every case posted through a main-looper Handler. Each
 * load builds its own HttpChannel, whose listener parses the string reply. Only code 0 with a body
 * object counts as success; any other string reply, a parse that throws, or an error event becomes
 * onLoadFail.
 */
package ui.relatedbook;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.util.List;

import bean.CartoonInfo;
import http.HttpEvent;
import http.HttpEventListener;

/**
 * Fetches a comic's reading info (VIP state, chapter, fee and ad items) from the reading-info
 * address and hands it to its callback on the main thread; a failed or refused answer calls
 * onLoadFail.
 */
public class CartoonEventListener {
    /** The reading info's receiver. */
    public interface Callback {
        void onLoaded(CartoonInfo.VipInfo info, CartoonInfo.ChapterInfo chapterInfo, CartoonInfo.FeeInfo fee,
                      List<CartoonInfo.AdItem> adItems);

        void onLoadFail();
    }

    public final Callback callback;
    /**
     * Bound to the main looper, so the callbacks reach the UI thread whichever thread runs the
     * HTTP listener.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CartoonEventListener(Callback callback) {
        this.callback = callback;
    }

    public void load(String bookId) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                // Event types other than string and error are ignored, so no callback fires for
                // them.
                if (eventType == HttpChannel.EVENT_STRING) {
                    try {
                        JSONObject answer = new JSONObject((String) data);
                        // A missing code reads as -1, so an answer without a code is treated as a
                        // failure.
                        if (answer.optInt("code", -1) == 0 && answer.optJSONObject("body") != null) {
                            final CartoonInfo info = CartoonInfo.parse(answer.optJSONObject("body"));
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoaded(info.vipInfo, info.chapterInfo, info.feeInfo, info.adItems);
                                }
                            });
                            // Returning here skips fail() below, so a success gives exactly one
                            // callback.
                            return;
                        }
                    } catch (Exception e) {
                        // not a reading-info answer: failed below
                    }
                    // Reached when the code isn't 0, the body is missing, or parsing threw.
                    fail();
                } else if (eventType == HttpChannel.EVENT_ERROR) {
                    fail();
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_CARTOON_READ_INFO + bookId));
    }

    private void fail() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadFail();
            }
        });
    }
}
