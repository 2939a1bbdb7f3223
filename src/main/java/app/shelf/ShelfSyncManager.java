package app.shelf;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Keeps track of shelf layout changes that the cloud shelf has not had yet: each change marks the
 * layout as unsynced, with its time.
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
}
