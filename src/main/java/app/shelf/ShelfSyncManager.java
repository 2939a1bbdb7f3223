package app.shelf;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.gift.GiftChapterUtil;
import http.HttpEvent;
import http.HttpEventListener;

/**
 * Keeps track of shelf layout changes that the cloud shelf has not had yet: each change marks the
 * layout as unsynced, with its time. Also fetches the chapter-end gift block's images that the
 * device lacks.
 */
public class ShelfSyncManager {
    public static final String KEY_SYNC_PENDING = "shelf_sync_pending";
    public static final String KEY_SYNC_CHANGED_AT = "shelf_sync_changed_at";
    public static final ShelfSyncManager instance = new ShelfSyncManager();

    public static ShelfSyncManager getInstance() {
        return instance;
    }

    /** The shelf layout was (re)built or changed. */
    public void syncShelf() {
        SPHelper.getInstance().setBoolean(KEY_SYNC_PENDING, true);
        SPHelper.getInstance().setLong(KEY_SYNC_CHANGED_AT, System.currentTimeMillis());
    }

    /**
     * Asks the server where the gift block's images lie ({name: address}) and fetches each one
     * missing from the gift folder.
     */
    public void sync() {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType != HttpChannel.EVENT_STRING) {
                    return;
                }
                try {
                    JSONObject images = new JSONObject((String) data).getJSONObject("body");
                    for (Iterator<String> names = images.keys(); names.hasNext(); ) {
                        String name = names.next();
                        if (!FILE.isExist(GiftChapterUtil.getGiftDir() + name)) {
                            GiftChapterUtil.downloadImageAsync(images.getString(name), GiftChapterUtil.getGiftDir() + name);
                        }
                    }
                } catch (JSONException | ClassCastException e) {
                    LOG.e(e);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_GIFT_BACKGROUND));
    }
}
