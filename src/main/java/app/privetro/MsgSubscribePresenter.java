/*
 * Lists the user's messages from the message server and handles taps and long presses on them.
 * Every request (list, mark read, delete) goes through request, and each answer is parsed by
 * onList as a full new list, which replaces items and unreadCount and is shown again. The server
 * puts unread messages first, so a position below unreadCount is an unread one. Answers reach
 * onList through the handler that APP gives, not on the network callback.
 */
package app.privetro;

import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.vellelor.cata.akmh.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import http.HttpEvent;
import http.HttpEventListener;
import push2.RedPointManager;
import router.ActivityNavigator;

/**
 * The message centre's logic: lists the user's messages from the message server (unread ones
 * first; getUnreadCount of them); a tap marks a message read and opens its link; a long press
 * offers to delete it. Each change comes back as the new list.
 */
public class MsgSubscribePresenter extends BasePresenter<MessageFragment> {
    /**
     * Holds the last list parsed by onList; it is cleared and refilled on each successful answer,
     * never edited in place.
     */
    public final List<MsgItemData> items = new ArrayList<>();
    /**
     * Count of leading unread entries, from the answer's "unread" field; 0 until the first list
     * arrives.
     */
    public int unreadCount;

    public MsgSubscribePresenter(MessageFragment view) {
        super(view);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void load() {
        request(URL.URL_MSG_LIST, null);
    }

    public void onItemClick(View view, int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        MsgItemData item = items.get(position);
        // With unreadCount 3, taps on positions 0 to 2 send a read request and position 3 does
        // not; the answer brings the list with the new count.
        if (position < unreadCount) {
            request(URL.URL_MSG_READ, item.id);
        }
        if (!TextUtils.isEmpty(item.url)) {
            ActivityNavigator.openUrl(mView.getActivity(), item.url, null);
        }
    }

    public void onItemLongClick(View view, int position, float x, float y) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        // The id is taken now because items may be replaced by another answer while the dialog is
        // open.
        final String id = items.get(position).id;
        APP.showDialog("", APP.getString(R.string.msg_delete_confirm), R.array.msg_delete_buttons, new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object value) {
                // Only a dialog event of type 11 sends the delete; any other event closes without
                // a request.
                if (type == 11) {
                    request(URL.URL_MSG_DELETE, id);
                }
            }
        }, null);
    }

    private void request(String url, String id) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, final Object data) {
                if (what == HttpChannel.EVENT_STRING) {
                    // Posting moves the parsing and the changes to items and the view off the
                    // network callback onto that handler.
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onList((String) data);
                        }
                    });
                }
            }
        });
        // The session key goes on every request; read and delete also add the message id.
        String address = URL.appendURLParam(url) + "&sk=" + Account.getInstance().getSessionKey();
        channel.getUrlString(id == null ? address : address + "&id=" + id);
    }

    private void onList(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing code reads as -1, so it counts as a failure: the server's msg is shown and
            // the current list is kept.
            if (json.optInt("code", -1) != 0) {
                APP.showToast(json.optString("msg"));
                return;
            }
            JSONObject body = json.getJSONObject("body");
            JSONArray list = body.getJSONArray("list");
            // Clearing comes only after body and list are found, so a malformed answer leaves the
            // old items in place.
            items.clear();
            for (int i = 0; i < list.length(); i++) {
                items.add(MsgItemData.parse(list.getJSONObject(i)));
            }
            unreadCount = body.optInt("unread");
            RedPointManager.getInstance().setUnreadCount(unreadCount);
            // Items and the red-point count still update when the fragment is detached; only the
            // view update is skipped.
            if (mView.isAdded()) {
                mView.showMessages(items);
            }
        } catch (Exception e) {
            APP.showToast(R.string.tip_net_error);
        }
    }
}
