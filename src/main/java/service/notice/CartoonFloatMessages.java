/*
 * Keeps pending notices per category in memory and copies every change to one JSON string in
 * SPHelperTemp, so the queue survives restarts. getInstance builds the single instance and loads
 * it once, and each add, mark-shown or clear rewrites the whole stored string. Each category works
 * first in, first out: addNotice appends, getNotice reads the oldest, and markNoticeShown removes
 * a given item. The next login time is stored separately as a plain int.
 */
package service.notice;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.service.NotificationItem;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fetched notices that wait to be shown, by category (1 system and app notices, 2 book
 * updates, 3 operations), and the server's NextLoginTime. Kept in the app's settings, so they
 * outlive the process; a notice leaves the store once it has been shown.
 */
public class CartoonFloatMessages {
    public static final String KEY_NOTICES = "notice_store";
    public static final String KEY_NEXT_LOGIN_TIME = "notice_next_login_time";
    public static CartoonFloatMessages instance;

    /**
     * Keys are category numbers, kept in ascending order by the TreeMap. Values are the pending
     * notices in arrival order.
     */
    public final Map<Integer, LinkedList<NotificationItem>> notices = new TreeMap<Integer, LinkedList<NotificationItem>>();

    public static synchronized CartoonFloatMessages getInstance() {
        if (instance == null) {
            instance = new CartoonFloatMessages();
            // The store is read once, on first access. Later calls reuse the in-memory copy and do
            // not reread the settings.
            instance.load();
        }
        return instance;
    }

    public int getNextLoginTime() {
        // Returns 0 when no time has been stored.
        return SPHelperTemp.getInstance().getInt(KEY_NEXT_LOGIN_TIME, 0);
    }

    public void setNextLoginTime(int time) {
        SPHelperTemp.getInstance().setInt(KEY_NEXT_LOGIN_TIME, time);
    }

    public synchronized boolean hasNotices() {
        // A category's list stays in the map after its items are removed, so each list is checked
        // rather than the map's size.
        for (LinkedList<NotificationItem> list : notices.values()) {
            if (!list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The category's notices, oldest first; null when it has none. */
    public synchronized LinkedList<NotificationItem> getNotices(int category) {
        LinkedList<NotificationItem> list = notices.get(category);
        // Returns a copy, so a caller can loop over it and pass it to markNoticesShown while the
        // live list changes.
        return list == null || list.isEmpty() ? null : new LinkedList<NotificationItem>(list);
    }

    /** The category's oldest notice, or null. */
    public synchronized NotificationItem getNotice(int category) {
        LinkedList<NotificationItem> list = notices.get(category);
        return list == null || list.isEmpty() ? null : list.getFirst();
    }

    public synchronized void addNotice(int category, NotificationItem item) {
        LinkedList<NotificationItem> list = notices.get(category);
        if (list == null) {
            list = new LinkedList<NotificationItem>();
            notices.put(category, list);
        }
        list.addLast(item);
        // The store is saved after every item, so addNotices with n items rewrites the stored JSON
        // n times.
        save();
    }

    public synchronized void addNotices(int category, LinkedList<NotificationItem> items) {
        for (NotificationItem item : items) {
            addNotice(category, item);
        }
    }

    public synchronized void markNoticeShown(int category, NotificationItem item) {
        LinkedList<NotificationItem> list = notices.get(category);
        // Saves only when something was removed. An unknown category or item causes no write.
        if (list != null && list.remove(item)) {
            save();
        }
    }

    public synchronized void markNoticesShown(int category, LinkedList<NotificationItem> items) {
        for (NotificationItem item : items) {
            markNoticeShown(category, item);
        }
    }

    public synchronized void clearNotices() {
        notices.clear();
        save();
    }

    private void save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<Integer, LinkedList<NotificationItem>> entry : notices.entrySet()) {
                JSONArray array = new JSONArray();
                for (NotificationItem item : entry.getValue()) {
                    // Only title, msg, action, url and other are stored. putOpt leaves out "other"
                    // when it is null.
                    array.put(new JSONObject().put("title", item.mTitle).put("msg", item.mMsg)
                            .put("action", item.mAction).put("url", item.mActionURL).putOpt("other", item.mOther));
                }
                json.put(String.valueOf(entry.getKey()), array);
            }
            SPHelperTemp.getInstance().setString(KEY_NOTICES, json.toString());
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    private void load() {
        try {
            // An empty store reads as "{}", which gives no categories.
            JSONObject json = new JSONObject(SPHelperTemp.getInstance().getString(KEY_NOTICES, "{}"));
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray array = json.getJSONArray(key);
                LinkedList<NotificationItem> list = new LinkedList<NotificationItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    NotificationItem item = new NotificationItem(o.optString("title"), o.optString("msg"),
                            o.optInt("action"), o.optString("url"));
                    // A missing "other" comes back as null, matching how save leaves it out.
                    item.mOther = o.optString("other", null);
                    list.add(item);
                }
                // Keys are the category numbers that save wrote as strings, parsed back to
                // Integer.
                notices.put(Integer.valueOf(key), list);
            }
        } catch (JSONException e) {
            // A malformed stored string is logged, and the categories read before the error stay
            // loaded.
            LOG.e(e);
        }
    }
}
