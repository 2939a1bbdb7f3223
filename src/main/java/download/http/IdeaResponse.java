/*
 * Serves the downloader's ServiceHandle calls from three SQLite tables opened through
 * SQLiteOpenHelper. Each status callback writes a few columns with update() and then reads the row
 * back, so it returns the stored record, or null when no row has that id. Chunk and segment lists
 * are replaced whole inside a transaction, delete then insert, while single-chunk calls write or
 * change one row. startSync reads every record and chunk on the DbExecutor into the caller's
 * arrays, then calls back even after a failure. The chunk and segment readers take columns by
 * position, so their queries must select columns in that order.
 */
package download.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.download.segment.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.ServiceHandle;

/**
 * The downloader's SQLite store: one row per download, one per chunk and one per segment. It
 * keeps no records in memory; the memory cache above it does.
 */
public class IdeaResponse extends SQLiteOpenHelper implements ServiceHandle {
    /**
     * File and table names used by every query below; renaming one leaves rows written under the
     * old name unread.
     */
    public static final String DB_NAME = "downloader.db";
    public static final String T_INFO = "download_info";
    public static final String T_CHUNK = "download_chunk";
    public static final String T_SEGMENT = "download_segment";

    /**
     * Takes its context from DownloadComponentManager, for callers that build the store with no
     * arguments.
     */
    public IdeaResponse() {
        this(DownloadComponentManager.getAppContext());
    }

    /**
     * Schema version 1 with the default cursor factory; SQLiteOpenHelper runs onCreate only when
     * the database file does not exist yet, so an edit to the schema there reaches only newly
     * created databases.
     */
    public IdeaResponse(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Records are keyed by id; the three flag columns hold INTEGER 1 or 0, as values() writes
        // them and readInfo() reads them.
        db.execSQL("CREATE TABLE " + T_INFO + " (id INTEGER PRIMARY KEY, url TEXT, name TEXT, title TEXT, save_path TEXT,"
                + " mime_type TEXT, settings TEXT, extra TEXT, etag TEXT, status INTEGER, cur_bytes INTEGER,"
                + " total_bytes INTEGER, chunk_count INTEGER, retry_count INTEGER, create_time INTEGER,"
                + " only_wifi INTEGER, allow_segment INTEGER, show_notification INTEGER)");
        // The composite key allows one row per chunk index of a download; insertChunk relies on it
        // to replace an existing row rather than add a second one.
        db.execSQL("CREATE TABLE " + T_CHUNK + " (download_id INTEGER, chunk_index INTEGER, start_offset INTEGER,"
                + " end_offset INTEGER, cur_offset INTEGER, PRIMARY KEY (download_id, chunk_index))");
        // Segments have no key, so nothing stops two rows with the same index or start offset;
        // getSegmentMap then keeps only the last row read for a start offset.
        db.execSQL("CREATE TABLE " + T_SEGMENT + " (download_id INTEGER, segment_index INTEGER, start_offset INTEGER,"
                + " end_offset INTEGER, cur_offset INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Turns query arguments into the strings SQLite binds, by String.valueOf: args(7, 2) gives
     * {"7", "2"}, and a null argument becomes the text "null", which matches only a column holding
     * that literal text.
     */
    public static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Reads the current cursor row by column name, so column order does not matter, but a missing
     * column throws IllegalArgumentException; a flag reads true only when its stored value is
     * exactly 1.
     */
    public static DownloadInfo readInfo(Cursor c) {
        DownloadInfo info = new DownloadInfo();
        info.id = c.getInt(c.getColumnIndexOrThrow("id"));
        info.url = c.getString(c.getColumnIndexOrThrow("url"));
        info.name = c.getString(c.getColumnIndexOrThrow("name"));
        info.title = c.getString(c.getColumnIndexOrThrow("title"));
        info.savePath = c.getString(c.getColumnIndexOrThrow("save_path"));
        info.mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
        info.settingsJson = c.getString(c.getColumnIndexOrThrow("settings"));
        info.extra = c.getString(c.getColumnIndexOrThrow("extra"));
        info.etag = c.getString(c.getColumnIndexOrThrow("etag"));
        info.status = c.getInt(c.getColumnIndexOrThrow("status"));
        info.curBytes = c.getLong(c.getColumnIndexOrThrow("cur_bytes"));
        info.totalBytes = c.getLong(c.getColumnIndexOrThrow("total_bytes"));
        info.chunkCount = c.getInt(c.getColumnIndexOrThrow("chunk_count"));
        info.retryCount = c.getInt(c.getColumnIndexOrThrow("retry_count"));
        info.createTime = c.getLong(c.getColumnIndexOrThrow("create_time"));
        info.onlyWifi = c.getInt(c.getColumnIndexOrThrow("only_wifi")) == 1;
        info.allowSegment = c.getInt(c.getColumnIndexOrThrow("allow_segment")) == 1;
        info.showNotification = c.getInt(c.getColumnIndexOrThrow("show_notification")) == 1;
        return info;
    }

    /**
     * The values for a full row, id included, so an insert with CONFLICT_REPLACE overwrites the
     * whole record of that id.
     */
    public static ContentValues values(DownloadInfo info) {
        ContentValues v = new ContentValues();
        v.put("id", info.id);
        v.put("url", info.url);
        v.put("name", info.name);
        v.put("title", info.title);
        v.put("save_path", info.savePath);
        v.put("mime_type", info.mimeType);
        v.put("settings", info.settingsJson);
        v.put("extra", info.extra);
        v.put("etag", info.etag);
        v.put("status", info.status);
        v.put("cur_bytes", info.curBytes);
        v.put("total_bytes", info.totalBytes);
        v.put("chunk_count", info.chunkCount);
        v.put("retry_count", info.retryCount);
        v.put("create_time", info.createTime);
        v.put("only_wifi", info.onlyWifi ? 1 : 0);
        v.put("allow_segment", info.allowSegment ? 1 : 0);
        v.put("show_notification", info.showNotification ? 1 : 0);
        return v;
    }

    /**
     * Reads by position, so the query must select download_id, chunk_index, start_offset,
     * end_offset and cur_offset in that order; the first four go to the b constructor and
     * cur_offset is then passed to OooOO0o.
     */
    public static b readChunk(Cursor c) {
        b chunk = new b(c.getInt(0), c.getInt(1), c.getLong(2), c.getLong(3));
        chunk.OooOO0o(c.getLong(4));
        return chunk;
    }

    /**
     * Queries the record table with all columns, sorted by id, and closes the cursor even when
     * reading a row throws; a null where returns every record.
     */
    public List<DownloadInfo> queryInfos(String where, String[] whereArgs) {
        List<DownloadInfo> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(T_INFO, null, where, whereArgs, null, null, "id");
        try {
            while (c.moveToNext()) {
                list.add(readInfo(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- load at start ----

    @Override
    public void startSync(final SparseArray<DownloadInfo> infos, final SparseArray<List<b>> chunks, final SyncCallback callback) {
        // Runs on the DbExecutor, so startSync returns at once and the arrays fill later; the
        // caller must wait for onFinished before reading them.
        DownloadComponentManager.getDbExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Records are keyed by what o00Ooo() returns.
                    for (DownloadInfo info : queryInfos(null, null)) {
                        infos.put(info.o00Ooo(), info);
                    }
                    Cursor c = getReadableDatabase().query(T_CHUNK, new String[]{"download_id", "chunk_index",
                            "start_offset", "end_offset", "cur_offset"}, null, null, null, null, "download_id, chunk_index");
                    try {
                        while (c.moveToNext()) {
                            b chunk = readChunk(c);
                            // Rows come sorted by download_id then chunk_index, so each list is
                            // built in chunk index order, grouped under what OooOo() returns, the
                            // value insertChunk stores as download_id.
                            List<b> list = chunks.get(chunk.OooOo());
                            if (list == null) {
                                list = new ArrayList<>();
                                chunks.put(chunk.OooOo(), list);
                            }
                            list.add(chunk);
                        }
                    } finally {
                        c.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    // ---- records ----

    @Override
    public DownloadInfo getDownloadInfo(int downloadId) {
        // id is the primary key, so the list holds at most one record; an unknown id gives null.
        List<DownloadInfo> list = queryInfos("id = ?", args(downloadId));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<DownloadInfo> getDownloadInfoList(String url) {
        return queryInfos("url = ?", args(url));
    }

    @Override
    public List<DownloadInfo> getFailedDownloadInfos(String mimeType) {
        // Status -1 and -7 are the values onDownloadError and onDownloadCanceled write.
        return queryInfos("mime_type = ? AND status IN (-1, -7)", args(mimeType));
    }

    @Override
    public List<DownloadInfo> getSuccessfulDownloadInfos(String mimeType) {
        // Status -3 is the value onDownloadCompleted writes.
        return queryInfos("mime_type = ? AND status = -3", args(mimeType));
    }

    @Override
    public List<DownloadInfo> getUnfinishedDownloadInfos(String mimeType) {
        // Every status except -3, -4 and 0 counts, so rows written by onDownloadPaused (-2),
        // onDownloadError (-1) and onDownloadCanceled (-7) are returned too.
        return queryInfos("mime_type = ? AND status NOT IN (-3, -4, 0)", args(mimeType));
    }

    @Override
    public List<DownloadInfo> getAllDownloadInfo() {
        return queryInfos(null, null);
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        // Inserts or replaces the whole row by id; true unless the insert returns -1.
        return getWritableDatabase().insertWithOnConflict(T_INFO, null, values(info), SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    @Override
    public void cacheDownloadInfo(DownloadInfo info) {
    }

    /**
     * Updates the given columns, then reads the row back in a separate query; when no row has the
     * id the update changes nothing and the result is null.
     */
    public DownloadInfo update(int downloadId, ContentValues v) {
        getWritableDatabase().update(T_INFO, v, "id = ?", args(downloadId));
        return getDownloadInfo(downloadId);
    }

    /**
     * A null curBytes leaves cur_bytes as stored; setStatus(5, -2, 800L) sets status -2 and
     * cur_bytes 800 on download 5.
     */
    public DownloadInfo setStatus(int downloadId, int status, Long curBytes) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        if (curBytes != null) {
            v.put("cur_bytes", curBytes);
        }
        return update(downloadId, v);
    }

    @Override
    public DownloadInfo onDownloadCanceled(int downloadId) {
        return setStatus(downloadId, -7, null);
    }

    @Override
    public DownloadInfo onDownloadIntercepted(int downloadId) {
        return setStatus(downloadId, 2, null);
    }

    @Override
    public DownloadInfo onDownloadRetry(int downloadId) {
        return setStatus(downloadId, 5, null);
    }

    @Override
    public DownloadInfo onDownloadPrepared(int downloadId) {
        return setStatus(downloadId, 1, null);
    }

    @Override
    public DownloadInfo updateChunkCount(int downloadId, int chunkCount) {
        ContentValues v = new ContentValues();
        v.put("chunk_count", chunkCount);
        return update(downloadId, v);
    }

    @Override
    public DownloadInfo onDownloadProgress(int downloadId, long currentBytes) {
        ContentValues v = new ContentValues();
        v.put("cur_bytes", currentBytes);
        return update(downloadId, v);
    }

    @Override
    public DownloadInfo onDownloadConnected(int downloadId, long totalBytes, String mimeType, String name) {
        // Always writes status 3 along with the size and mime type; the name check costs one extra
        // read before the update.
        ContentValues v = new ContentValues();
        v.put("total_bytes", totalBytes);
        v.put("mime_type", mimeType);
        // As in the memory store: the name is kept only where the record has none.
        DownloadInfo stored = getDownloadInfo(downloadId);
        // With no stored row the name is not added, the update changes nothing and null is
        // returned.
        if (stored != null && TextUtils.isEmpty(stored.name) && !TextUtils.isEmpty(name)) {
            v.put("name", name);
        }
        v.put("status", 3);
        return update(downloadId, v);
    }

    @Override
    public DownloadInfo onDownloadCompleted(int downloadId, long totalBytes) {
        // Sets cur_bytes to the size passed in; total_bytes keeps whatever onDownloadConnected
        // stored.
        return setStatus(downloadId, -3, totalBytes);
    }

    @Override
    public DownloadInfo onDownloadError(int downloadId, long currentBytes) {
        return setStatus(downloadId, -1, currentBytes);
    }

    @Override
    public DownloadInfo onDownloadPaused(int downloadId, long currentBytes) {
        return setStatus(downloadId, -2, currentBytes);
    }

    // ---- chunks ----

    @Override
    public List<b> getChunks(int downloadId) {
        // Chunks of one download in chunk_index order, selected in the column order readChunk
        // expects.
        List<b> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(T_CHUNK, new String[]{"download_id", "chunk_index", "start_offset",
                "end_offset", "cur_offset"}, "download_id = ?", args(downloadId), null, null, "chunk_index");
        try {
            while (c.moveToNext()) {
                list.add(readChunk(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    @Override
    public void setChunks(int downloadId, List<b> chunks) {
        syncChunks(downloadId, chunks);
    }

    @Override
    public void syncChunks(int downloadId, List<b> chunks) {
        // Replaces all chunks of the download in one transaction: if an insert throws,
        // endTransaction rolls back and the old chunks stay. A null list leaves the download with
        // no chunks, and null entries are skipped.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(T_CHUNK, "download_id = ?", args(downloadId));
            if (chunks != null) {
                for (b chunk : chunks) {
                    if (chunk != null) {
                        insertChunk(db, chunk);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one chunk row; through the (download_id, chunk_index) key an existing row of that
     * index is replaced, so in a list with a repeated index the last chunk wins.
     */
    public void insertChunk(SQLiteDatabase db, b chunk) {
        ContentValues v = new ContentValues();
        v.put("download_id", chunk.OooOo());
        v.put("chunk_index", chunk.Oooo000());
        v.put("start_offset", chunk.OooOoO0());
        v.put("end_offset", chunk.OooOoo());
        v.put("cur_offset", chunk.OooOoOO());
        db.insertWithOnConflict(T_CHUNK, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void addChunk(b chunk) {
        if (chunk != null) {
            insertChunk(getWritableDatabase(), chunk);
        }
    }

    @Override
    public void addSubChunk(b chunk) {
        addChunk(chunk);
    }

    /**
     * Changes only cur_offset; when no row has that download and index nothing is written.
     */
    @Override
    public void updateChunk(int downloadId, int chunkIndex, long currentOffset) {
        ContentValues v = new ContentValues();
        v.put("cur_offset", currentOffset);
        getWritableDatabase().update(T_CHUNK, v, "download_id = ? AND chunk_index = ?", args(downloadId, chunkIndex));
    }

    /** Sub-chunks are saved as chunks of their own index. */
    @Override
    public void updateSubChunkOffset(int downloadId, int chunkIndex, int hostChunkIndex, long currentOffset) {
        // hostChunkIndex is not used: the row is found by download id and chunkIndex alone.
        updateChunk(downloadId, chunkIndex, currentOffset);
    }

    @Override
    public void updateSubChunkIndex(int downloadId, int chunkIndex, int hostChunkIndex, int newChunkIndex) {
        // Moves the row to newChunkIndex; if the download already has a row of that index the
        // primary key is violated and SQLite rejects the update with an exception. hostChunkIndex
        // is not used.
        ContentValues v = new ContentValues();
        v.put("chunk_index", newChunkIndex);
        getWritableDatabase().update(T_CHUNK, v, "download_id = ? AND chunk_index = ?", args(downloadId, chunkIndex));
    }

    @Override
    public void removeAllChunks(int downloadId) {
        getWritableDatabase().delete(T_CHUNK, "download_id = ?", args(downloadId));
    }

    // ---- segments ----

    @Override
    public Map<Long, DownloadTask> getSegmentMap(int downloadId) {
        // Rows come sorted by start_offset and the LinkedHashMap keeps that order; the key is the
        // start offset, so of two rows both starting at 4096 the one read later replaces the
        // first.
        Map<Long, DownloadTask> map = new LinkedHashMap<>();
        Cursor c = getReadableDatabase().query(T_SEGMENT, new String[]{"segment_index", "start_offset", "end_offset",
                "cur_offset"}, "download_id = ?", args(downloadId), null, null, "start_offset");
        try {
            while (c.moveToNext()) {
                // Read by position: index, start and end offsets go to the constructor, and
                // cur_offset is set afterwards.
                DownloadTask segment = new DownloadTask(c.getInt(0), c.getLong(1), c.getLong(2));
                segment.currentOffset = c.getLong(3);
                map.put(segment.getStartOffset(), segment);
            }
        } finally {
            c.close();
        }
        return map;
    }

    @Override
    public List<DownloadTask> getSegments(int downloadId) {
        // A new list of the map's values, in start_offset order.
        return new ArrayList<>(getSegmentMap(downloadId).values());
    }

    @Override
    public boolean updateSegments(int downloadId, Map<Long, DownloadTask> segments) {
        // Deletes and reinserts all segments in one transaction, so a failure keeps the old rows.
        // The result is true whenever no exception escapes, and a null map just clears the
        // segments.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(T_SEGMENT, "download_id = ?", args(downloadId));
            if (segments != null) {
                for (DownloadTask segment : segments.values()) {
                    ContentValues v = new ContentValues();
                    v.put("download_id", downloadId);
                    v.put("segment_index", segment.getIndex());
                    v.put("start_offset", segment.getStartOffset());
                    v.put("end_offset", segment.getEndOffset());
                    v.put("cur_offset", segment.getCurrentOffset());
                    db.insert(T_SEGMENT, null, v);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    @Override
    public void removeSegments(int downloadId) {
        getWritableDatabase().delete(T_SEGMENT, "download_id = ?", args(downloadId));
    }

    // ---- removal ----

    @Override
    public boolean removeDownloadInfo(int downloadId) {
        // True only when a record row was deleted.
        return getWritableDatabase().delete(T_INFO, "id = ?", args(downloadId)) > 0;
    }

    @Override
    public boolean removeDownloadTaskData(int downloadId) {
        // Three separate deletes without a transaction; the result reports only the record row, so
        // it is false when chunks or segments were removed but no record existed.
        removeAllChunks(downloadId);
        removeSegments(downloadId);
        return removeDownloadInfo(downloadId);
    }

    @Override
    public void clearData() {
        // Empties all three tables one after another, outside a transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(T_INFO, null, null);
        db.delete(T_CHUNK, null, null);
        db.delete(T_SEGMENT, null, null);
    }

    @Override
    public boolean isSyncSuccess() {
        // Returns true whatever the tables hold; ensureDownloadCacheSyncSuccess below does the
        // same.
        return true;
    }

    @Override
    public boolean ensureDownloadCacheSyncSuccess() {
        return true;
    }
}
