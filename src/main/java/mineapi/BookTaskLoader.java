/*
 * Requests the Mine page data with the session key and reports through BookTaskCallback. onSuccess
 * gets MineData parsed from the body. onError gets a NetworkErrorException with the channel's
 * error data as text, a JSONCodeException with the code and msg, or whatever exception parsing
 * threw. The callback is set once in the constructor and called without a null check.
 */
package mineapi;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import http.HttpEvent;
import http.HttpEventListener;
import minemodel.MineData;

/**
 * Loads the Mine page's data (gift, recharge and VIP links, reading totals) for the signed-in
 * user. A code other than 0 is handed on as JSONCodeException with that code; no answer as
 * NetworkErrorException.
 */
public class BookTaskLoader {
    public final BookTaskCallback callback;

    public BookTaskLoader(BookTaskCallback callback) {
        this.callback = callback;
    }

    public void load() {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                if (what == HttpChannel.EVENT_STRING) {
                    onAnswer((String) data);
                } else if (what == HttpChannel.EVENT_ERROR) {
                    callback.onError(new NetworkErrorException(String.valueOf(data)));
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_MINE_DATA) + "&sk=" + Account.getInstance().getSessionKey());
    }

    private void onAnswer(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing code reads as -1 and is reported as a JSONCodeException, like any nonzero
            // code.
            int code = json.optInt("code", -1);
            if (code != 0) {
                callback.onError(new JSONCodeException(code, json.optString("msg")));
                return;
            }
            // A missing body is parsed as an empty object, so MineData keeps its default links and
            // zero reading times.
            callback.onSuccess(MineData.parse(json.optJSONObject("body") == null ? new JSONObject() : json.optJSONObject("body")));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public interface BookTaskCallback {
        void onError(Exception e);

        void onSuccess(MineData data);
    }
}
