/*
 * Stores tracked events in SQLite and turns them into packs for the server. packEvents writes each
 * event to its kind's table. pack reads every kind's rows into one JSON pack under the current
 * header and deletes them. send posts each pack and deletes those answered with success. All three
 * are synchronized on this object, so they never overlap.
 */
package app.config;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The tracker's store (SQLite "bd_embed_tea_agent.db"): each event kind in its own table, packs of
 * events in "pack". pack() moves the stored events into one pack under the header; send() posts
 * each pack and deletes it once the server took it. It also builds the header.
 */
public class EventPacker extends SQLiteOpenHelper {
    /**
     * Holds one sample of each kind. The tables are made from these and pack reads only these
     * tables, so an event of a kind not listed here has no table to go to.
     */
    public static final BaseEvent[] KINDS = {new LaunchEvent(), new DanmuNetworkCheck(), new EventLog(),
            new EventMisc("", new JSONObject()), new RawEvent(), new AppEvent()};
    public final Application application;
    public final AppConfig appConfig;
    public final Settings settings;
    public volatile JSONObject header;

    public EventPacker(Application application, AppConfig appConfig, Settings settings) {
        super(application, "bd_embed_tea_agent.db", null, 1);
        this.application = application;
        this.appConfig = appConfig;
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (BaseEvent kind : KINDS) {
            String[] columns = kind.getColumns();
            // For AppEvent this builds "CREATE TABLE app (_id INTEGER PRIMARY KEY AUTOINCREMENT,
            // local_time_ms integer, tea_event_index integer, session_id varchar)", reading
            // getColumns as name, type pairs.
            StringBuilder sql = new StringBuilder("CREATE TABLE " + kind.getEventName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (int i = 0; i < columns.length; i += 2) {
                sql.append(", ").append(columns[i]).append(' ').append(columns[i + 1]);
            }
            db.execSQL(sql.append(')').toString());
        }
        db.execSQL("CREATE TABLE pack (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the events, each in its kind's table. */
    public synchronized void packEvents(List<BaseEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        for (BaseEvent event : events) {
            ContentValues values = new ContentValues();
            event.fillContentValues(values);
            db.insert(event.getEventName(), null, values);
        }
    }

    /** Moves every stored event into one pack; returns whether there were any. */
    public synchronized boolean pack() throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        JSONObject pack = new JSONObject();
        int count = 0;
        db.beginTransaction();
        try {
            for (BaseEvent kind : KINDS) {
                JSONArray list = new JSONArray();
                try (Cursor cursor = db.query(kind.getEventName(), columnNames(kind), null, null, null, null, "tea_event_index")) {
                    while (cursor.moveToNext()) {
                        // A fresh object is made for each row, since readFromCursor fills and
                        // returns the object it is called on.
                        BaseEvent event = kindOf(kind).readFromCursor(cursor);
                        // datetime is not a column, so it is remade from the stored local time
                        // instead of the read time that the constructor set.
                        event.datetime = BaseEvent.formatTime(event.localTimeMs);
                        list.put(event.toJson());
                    }
                }
                if (list.length() > 0) {
                    pack.put(kind.getEventName(), list);
                    count += list.length();
                    // The delete runs inside the transaction, so if building the pack throws,
                    // endTransaction rolls back and the rows stay for the next pack.
                    db.delete(kind.getEventName(), null, null);
                }
            }
            if (count > 0) {
                pack.put("magic_tag", "ss_app_log");
                pack.put("header", getHeader());
                pack.put("_gen_time", System.currentTimeMillis());
                ContentValues values = new ContentValues();
                values.put("data", pack.toString());
                db.insert("pack", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count > 0;
    }

    /** Posts each stored pack; a pack the server took is deleted. Returns whether all went. */
    public synchronized boolean send() {
        SQLiteDatabase db = getWritableDatabase();
        boolean all = true;
        // Only the first send address is used, with commonParams appended as query parameters.
        String url = BookCoverHelper.appendQueryParams(TrackerCore.getInstance().getUriConfig().getSendUris()[0], BookCoverHelper.commonParams);
        try (Cursor cursor = db.query("pack", new String[]{"_id", "data"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                JSONObject answer;
                try {
                    answer = BookCoverHelper.requestJson(url, new JSONObject(cursor.getString(1)));
                } catch (JSONException e) {
                    // A stored pack that no longer parses counts as not sent and stays in the
                    // table.
                    answer = null;
                }
                // The server takes a pack only when its answer's message is "success"; any other
                // answer, or null, keeps the pack for a later send.
                if (answer != null && "success".equals(answer.optString("message"))) {
                    db.delete("pack", "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                } else {
                    all = false;
                }
            }
        }
        // False when any pack stayed, which makes ReportRequest and SendTask wait their next retry
        // delay.
        return all;
    }

    /** Builds the header: the app's ids and version, the device, and the cdid. */
    public boolean buildHeader() throws JSONException {
        JSONObject built = new JSONObject();
        built.put("aid", appConfig.getAppId());
        built.put("channel", appConfig.getChannel());
        built.put("app_version", appConfig.getVersionName());
        built.put("version_code", appConfig.getVersionCode());
        built.put("package", application.getPackageName());
        built.put("os", "Android");
        built.put("os_version", Build.VERSION.RELEASE);
        built.put("device_model", Build.MODEL);
        new CdidHeaderProvider(application, settings).fillHeader(built);
        // The header is assigned only once it is complete, and the field is volatile, so readers
        // on other threads see either the old header or the whole new one.
        header = built;
        return true;
    }

    public JSONObject getHeader() {
        return header;
    }

    /** Nonzero once the header is built. */
    public int getHeaderFlag() {
        return header == null ? 0 : 1;
    }

    private static String[] columnNames(BaseEvent kind) {
        String[] columns = kind.getColumns();
        String[] names = new String[columns.length / 2];
        for (int i = 0; i < names.length; i++) {
            // Keeps every even entry: the six-entry base list gives local_time_ms, tea_event_index
            // and session_id, in the order readFromCursor reads them.
            names[i] = columns[i * 2];
        }
        return names;
    }

    private static BaseEvent kindOf(BaseEvent kind) {
        // EventMisc is built with its two-argument constructor, as in KINDS. Every other kind is
        // built by reflection through a no-argument constructor, and a failure there throws out of
        // pack, rolling it back.
        if (kind instanceof EventMisc) {
            return new EventMisc("", new JSONObject());
        }
        try {
            return kind.getClass().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
