/*
 * Holds one shared list of price-reminder books. requestPriceRemindBooks fetches the list over
 * HTTP and parses the answer in the HTTP callback. deliver then posts the outcome to the main
 * thread, where the list is swapped in and the single registered listener is told. A screen sets
 * its listener before asking, then reads getPriceRemindBooks in onSuccess.
 */
package app.shelf;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's price reminders: loaded from the server, kept for the list, and the item actions
 * (read or buy) that the server sends with each book.
 */
public class PriceRemindManager {
    public static PriceRemindManager instance;

    public PriceRemindListener listener;
    public List<PriceRemindBook> books = new ArrayList<>();

    /**
     * Created lazily on the first call; synchronized so that two threads can't create two
     * instances.
     */
    public static synchronized PriceRemindManager getInstance() {
        if (instance == null) {
            instance = new PriceRemindManager();
        }
        return instance;
    }

    public void setListener(PriceRemindListener listener) {
        this.listener = listener;
    }

    public List<PriceRemindBook> getPriceRemindBooks() {
        return books;
    }

    /** Fetches the list; the listener hears on the main thread. */
    public void requestPriceRemindBooks() {
        PluginRely.getUrlString(false, URL.appendURLParam(URL.URL_PRICE_REMIND), new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventType, Object data, Object... args) {
                List<PriceRemindBook> list = null;
                String error = String.valueOf(data);
                // Only event type 5 is parsed. Any other event leaves list null, so the listener
                // gets onError with the event's data as text.
                if (eventType == 5) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        // A reply counts as success only with code 0 and a body object. Otherwise
                        // its msg becomes the error: for example, {"code":3,"msg":"busy"} reports
                        // "busy".
                        if (json.optInt("code", -1) == 0 && json.optJSONObject("body") != null) {
                            list = JSON.parseArray(String.valueOf(json.getJSONObject("body").optJSONArray("list")), PriceRemindBook.class);
                        } else {
                            error = json.optString("msg");
                        }
                    } catch (Exception e) {
                        // A reply that isn't valid JSON is logged, and onError receives the raw
                        // text.
                        LOG.e(e);
                    }
                }
                deliver(list, error);
            }
        }, null);
    }

    private void deliver(final List<PriceRemindBook> list, final String error) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A failed fetch keeps the books loaded before rather than clearing them.
                if (list != null) {
                    books = list;
                }
                // The listener is read when the post runs, so the one set at that moment hears the
                // result.
                if (listener != null) {
                    if (list != null) {
                        listener.onSuccess();
                    } else {
                        listener.onError(error);
                    }
                }
            }
        });
    }

    /**
     * Runs the item's action: a page address (such as the pay page) opens in the app, anything
     * else is a server command for the book.
     */
    public void handleAction(Activity activity, String bookId, String action) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        LOG.I("PriceRemindManager", "action for book " + bookId);
        // Matches both http and https addresses, which get the app's URL parameters appended
        // before opening.
        if (action.startsWith("http")) {
            PluginRely.startActivityOrFragment(activity, URL.appendURLParam(action), null);
        } else {
            PluginRely.invokeJavascriptActionDoCommend(action);
        }
    }

    public interface PriceRemindListener {
        void onSuccess();

        void onError(String message);
    }
}
