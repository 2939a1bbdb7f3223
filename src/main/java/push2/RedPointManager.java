package push2;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * The count of unread messages (the Mine page's badge): asked from the message server on refresh;
 * when it changes, the screen in front gets message 910031.
 */
public class RedPointManager {
    public static final int MSG_UNREAD_CHANGED = 910031;
    public static final RedPointManager instance = new RedPointManager();
    public volatile int unreadCount;

    public static RedPointManager getInstance() {
        return instance;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int count) {
        unreadCount = count;
    }

    public void refresh() {
        if (!Account.getInstance().isLogin()) {
            unreadCount = 0;
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                if (what != HttpChannel.EVENT_STRING) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject((String) data);
                    if (json.optInt("code", -1) == 0) {
                        int count = json.getJSONObject("body").optInt("unread");
                        if (count != unreadCount) {
                            unreadCount = count;
                            APP.sendEmptyMessage(MSG_UNREAD_CHANGED);
                        }
                    }
                } catch (Exception e) {
                    // an unreadable answer leaves the count
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_MSG_LIST) + "&sk=" + Account.getInstance().getSessionKey());
    }
}
