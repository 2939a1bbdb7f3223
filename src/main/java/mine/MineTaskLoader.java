/*
 * Fetches the signed-in user's profile using the session key and reports the outcome to the
 * listener. onStart comes before the request. On a 0 code with a body, id, nick, avatar and phone
 * are stored in Account, and onResult gets true with a bundle of nick and avatar. A network error,
 * unreadable JSON, another code or a missing body gives false with a null bundle. The listener
 * field is read at each callback, so it may be replaced or set to null at any time.
 */
package mine;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * Loads the signed-in user's info (id, nick, avatar) from the account server into Account and
 * tells the listener; the bundle holds the nick and avatar.
 */
public class MineTaskLoader {
    public LoadCallback listener;

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            listener.onStart();
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                if (what == HttpChannel.EVENT_STRING) {
                    onAnswer((String) data);
                } else if (what == HttpChannel.EVENT_ERROR && listener != null) {
                    listener.onResult(false, null);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_ACCOUNT_USER_INFO) + "&sk=" + Account.getInstance().getSessionKey());
    }

    private void onAnswer(String text) {
        Bundle bundle = null;
        try {
            JSONObject json = new JSONObject(text);
            JSONObject body = json.optJSONObject("body");
            // A missing code reads as -1, so it counts as a failure like any nonzero code.
            if (json.optInt("code", -1) == 0 && body != null) {
                Account.getInstance().setUserInfo(body.optString("userId"), body.optString("nick"), body.optString("avatar"));
                Account.getInstance().setPhone(body.optString("phone"));
                bundle = new Bundle();
                bundle.putString("nick", body.optString("nick"));
                bundle.putString("avatar", body.optString("avatar"));
            }
        } catch (Exception e) {
            bundle = null;
        }
        if (listener != null) {
            listener.onResult(bundle != null, bundle);
        }
    }
}
