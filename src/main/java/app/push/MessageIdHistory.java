/*
 * Remembers up to ten recent push message IDs, newest first, so that a repeated message can be
 * spotted. It persists them through ConfigManager as one dash-joined string. The shared INSTANCE
 * loads the saved string when the class is first used, so ConfigManager must be ready by then.
 */
package app.push;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.conn.ConfigManager;

public class MessageIdHistory {
    public static final String SEPARATOR = "-";
    public static final int MAX_HISTORY = 10;
    public static MessageIdHistory INSTANCE = new MessageIdHistory();

    public List<String> ids = null;

    public MessageIdHistory() {
        ids = new CopyOnWriteArrayList<String>();
        String idStr = ConfigManager.getInstance().getString("key_nocket_messid_history", "");
        if (!(null == idStr || TextUtils.isEmpty(idStr.trim()))) {

            ids.clear();
            ids.addAll(Arrays.asList(idStr.split(SEPARATOR)));
        }
    }

    public static MessageIdHistory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true for an ID not yet in the list, and moves a known ID to the front. With [5, 3,
     * 9], recording 3 gives [3, 5, 9] and returns false. When the ID is new and ten are held, the
     * entry at index 9 is dropped first.
     */
    public boolean record(PushMessage message) {
        boolean isNewMessage = !ids.remove(String.valueOf(message.getId()));
        if (isNewMessage && (ids.size() >= MAX_HISTORY)) {
            ids.remove(MAX_HISTORY - 1);
        }
        ids.add(0, String.valueOf(message.getId()));

        return isNewMessage;
    }

    public void save() {

        // Nothing is written when the list is empty, so an earlier saved string stays as it was.
        if (null != ids && ids.size() > 0) {
            StringBuilder idStr = new StringBuilder();
            for (int i = 0; i < ids.size(); ++i) {
                if (i != 0) {
                    idStr.append("-");
                }
                idStr.append(ids.get(i));
            }
            ConfigManager.getInstance().putString("key_nocket_messid_history", idStr.toString(), "");
        }
    }
}
