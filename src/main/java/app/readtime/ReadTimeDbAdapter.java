/*
 * Stores reading-time records and feature flags in a local SQLite database, one shared instance
 * per process. Every read-time write in this class puts 0 in the time column and keeps the
 * duration encoded in the bookpath column, written with ReadTimeUtil.encodeDuration and read back
 * with decodeDuration. Today, accumulated and history durations share one schema, so migrateTable
 * can copy rows between them during upgradeTables. Most public methods are synchronized on the
 * instance, and most failures are logged and swallowed, so callers get empty, zero or partial
 * results instead of exceptions.
 */
package app.readtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import readtask.FeatureRecord;
import readtask.ReadTask;
import readtask.ReadTimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读时长
 */
public class ReadTimeDbAdapter extends AbsDBAdapter {

    public static final String LOG_TAG = "TaskMgr";

    public static final String databaseName = "task.db";
    public static final int databaseVersion = 4;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built adapter;
     * close sets it back to null so the next getInstance builds a new one.
     */
    public static volatile ReadTimeDbAdapter instance = null;

    /**
     * The deprecated table names stay because upgradeTables still reads these old tables and then
     * drops them, and the history methods still use histroyDurationTable.
     */
    @Deprecated
    public static final String readTaskTable = "readtask";
    /**
     * Rows are keyed by account, date, bid and resType; updateTodayDuration overwrites the encoded
     * total and does not add to it.
     */
    public static final String todayDurationTable = "todayDuration";//阅读时长
    @Deprecated
    public static final String todayReadTaskTable = "todayReadTask";
    /**
     * Keyed like todayDuration, but by the task's accumulate date; resetFeatureTask deletes every
     * row whose date differs from the date it is given.
     */
    public static final String todayAccumalateDurationTable = "todayAccumalateDuration";//阅读时长累积
    @Deprecated
    public static final String todayAccumalateReadTimeTable = "todayAccumalateReadTime";
    /**
     * Has no account column, so its rows are shared by all accounts and are matched by date only.
     */
    public static final String featureTaskTable = "featuretask";//其他阅读特征
    @Deprecated
    public static final String histroyDurationTable = "histroyDuration";//历史阅读时长
    @Deprecated
    public static final String histroyReadTimeTable = "histroyReadTime";

    public static final String idColumn = "id";
    public static final String accountColumn = "account";
    public static final String dateColumn = "date";
    public static final String bidColumn = "bid";
    public static final String formatColumn = "format";
    /**
     * Every insert and update in this class writes 0 here; the real duration lives in
     * bookpathColumn.
     */
    public static final String timeColumn = "time";
    public static final String resTypeColumn = "resType";
    /**
     * Holds the encoded duration, not a file path; every reader decodes it and counts 0 when
     * decoding fails or gives an empty string.
     */
    public static final String bookpathColumn = "bookpath";
    public static final String booknameColumn = "bookname";
    public static final String params1Column = "params1";
    public static final String params2Column = "params2";
    public static final String params3Column = "params3";
    public static final String params4Column = "params4";

    //other read task
    public static final String feature1Column = "feature1";
    public static final String feature2Column = "feature2";
    public static final String feature3Column = "feature3";
    public static final String feature4Column = "feature4";
    public static final String accumulatetimeColumn = "accumulatetime"; //总阅读时间累积

    /**
     * Index i of a FeatureRecord maps to featureColumns[i], so at most four features are stored
     * and any extra ones are dropped.
     */
    public static final String[] featureColumns = {feature1Column, feature2Column, feature3Column, feature4Column};

    /**
     * Double-checked locking: the first null check avoids taking the class lock once the instance
     * exists, and the second stops two threads from both creating one.
     */
    public static ReadTimeDbAdapter getInstance() {
        if (instance == null) {
            synchronized (ReadTimeDbAdapter.class) {
                if (instance == null) {
                    instance = new ReadTimeDbAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Calling init here means the database is opened as the adapter is built, not on first query.
     */
    public ReadTimeDbAdapter() {
        init();
    }

    public TaskDbHelper dbHelper;

    /**
     * Fetches the helper and the writable database only when they are still null, so repeated
     * calls are cheap; if opening fails the error is logged and mDB stays null.
     */
    @Override
    public synchronized void init() {
        if (dbHelper == null) {
            dbHelper = TaskDbHelper.getInstance();
        }

        try {
            if (mDB == null) {
                mDB = dbHelper.getWritableDatabase();
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Clearing the singleton after closing stops getInstance from returning an adapter whose
     * database is already closed.
     */
    @Override
    public synchronized void close() {
        super.close();
        synchronized (ReadTimeDbAdapter.class) {
            instance = null;
        }
    }

    /**
     * Creates only the four current tables; the deprecated tables are never created here, only
     * read and dropped by upgradeTables.
     */
    public void createTables() {
        execSQL(createFeatureTaskSql());
        execSQL(createTodayDurationSql());
        execSQL(createHistoryDurationSql());
        execSQL(createTodayAccumalateDurationSql());
    }

    /**
     * Each old table is copied into its new table before it is dropped, since dropping first would
     * lose its rows; the whole step runs only when the helper sets needUpgradeReadTime.
     */
    public void upgradeTables() {
        if (TaskDbHelper.getInstance().needUpgradeReadTime) {
            LOG.E(LOG_TAG, "upgradeReadTime \n");
            migrateTable(todayReadTaskTable, todayDurationTable);
            migrateTable(histroyReadTimeTable, histroyDurationTable);
            migrateTable(todayAccumalateReadTimeTable, todayAccumalateDurationTable);
            execSQL("drop table if exists " + todayReadTaskTable);
            execSQL("drop table if exists " + histroyReadTimeTable);
            execSQL("drop table if exists " + todayAccumalateReadTimeTable);
        }
    }

    @Deprecated
    public JSONArray getHistoryReadTimeJson(String account) throws JSONException {
        String selection = accountColumn + " =? ";
        String[] selectionArgs = {account};
        return queryReadTimeJson(histroyDurationTable, selection, selectionArgs);
    }

    /**
     * Matches both account and date, so the result covers one day; each element is built by
     * queryReadTimeJson.
     */
    public JSONArray getTodayDurationJson(String account, String date) throws JSONException {
        String selection = accountColumn + " =? and " + dateColumn + " =? ";
        String[] selectionArgs = {account, date};
        return queryReadTimeJson(todayDurationTable, selection, selectionArgs);
    }

    /**
     * Groups every row of the account by date. Rows come newest id first and the LinkedHashMap
     * keeps the order in which each date first appears, so rows id 3 (date B), 2 (A), 1 (B) give
     * {B:[3,1], A:[2]}. A row that fails to read is logged and skipped without ending the loop.
     */
    public synchronized Map<String, List<ReadTask>> getTodayDurationMap(String account) {
        Map<String, List<ReadTask>> map = new LinkedHashMap<String, List<ReadTask>>();

        Cursor cursor = null;
        try {
            String selection = accountColumn + " =? ";
            String[] selectionArgs = {account};
            cursor = query(todayDurationTable, null, selection, selectionArgs, null, null, "id DESC");
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    try {
                        List<ReadTask> list;
                        String date = cursor.getString(cursor.getColumnIndex(dateColumn));
                        if (map.containsKey(date)) {
                            list = map.get(date);
                        } else {
                            list = new ArrayList<>();
                        }
                        ReadTask readTask = new ReadTask();
                        String bookpath = cursor.getString(cursor.getColumnIndex(bookpathColumn));
                        readTask.date = date;
                        readTask.account = account;
                        readTask.bookpath = bookpath;
                        // The time comes from the decoded bookpath, because the stored time column
                        // is always 0.
                        readTask.time = parseBookpathTime(bookpath);
                        readTask.bid = cursor.getString(cursor.getColumnIndex(bidColumn));
                        readTask.format = cursor.getString(cursor.getColumnIndex(formatColumn));
                        readTask.resType = cursor.getString(cursor.getColumnIndex(resTypeColumn));
                        list.add(readTask);
                        map.put(date, list);
                    } catch (Throwable e) {
                        LOG.E(LOG_TAG, todayDurationTable + " query error json", e);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, todayDurationTable + " getReadTimeJson error", e);
        } finally {
            Util.close(cursor);
        }
        return map;
    }

    //delete the durations listed in json
    public synchronized void importReadTimeJson(String json, String account) {
        // One transaction covers the deletes for every date and for history, so they are committed
        // together in endTransaction.
        beginTransaction();
        try {
            JSONObject readTimeJson = ReadTimeUtil.parseJson(json);
            if (readTimeJson == null) {
                return;
            }
            JSONObject historyJson = null;
            // Each top-level key other than "history" is a date; its "d1" array lists the bids
            // whose rows for this account and date are deleted.
            Iterator<String> iterator = readTimeJson.keys();
            while (iterator.hasNext()) {
                String date = iterator.next();
                // The history object is only kept here and is handled after the loop, so the dated
                // deletes run first whatever the key order.
                if ("history".equals(date)) {
                    historyJson = readTimeJson.optJSONObject("history");
                } else {
                    JSONObject todayJson = readTimeJson.optJSONObject(date);
                    JSONArray readTimeArray = todayJson.optJSONArray("d1");
                    // A date whose "d1" array is missing or empty deletes nothing.
                    if (readTimeArray == null || readTimeArray.length() == 0) {
                        continue;
                    }
                    for (int j = 0; j < readTimeArray.length(); j++) {
                        JSONObject readTime = readTimeArray.getJSONObject(j);
                        String bid = readTime.optString("bid");
                        String sql = "delete from " + todayDurationTable + " where " + accountColumn + " = ? and "
                                + bidColumn + " = ? and " + dateColumn + " = ?";
                        execSQL(sql, new Object[]{account, bid, date});
                        LOG.I(LOG_TAG, todayDurationTable + " delete \n" + sql);
                    }
                }
            }
            if (historyJson != null) {
                // All history bids are removed in a single IN statement by
                // deleteHistoryDurationBids.
                JSONArray historyArray = historyJson.optJSONArray("d1");
                if (historyArray == null || historyArray.length() == 0) {
                    return;
                }
                List<String> bidList = parseBids(historyArray);
                if (bidList.size() > 0) {
                    deleteHistoryDurationBids(account, bidList);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            setTransactionSuccessful();
            endTransaction();
        }
    }

    /**
     * Builds the create statement for the feature table: an autoincrement id, a date, the four
     * feature columns and four params columns, all text.
     */
    public synchronized String createFeatureTaskSql() {
        return generateCreateTableSql(featureTaskTable, featureTaskColumns());
    }

    private List<AbsDBAdapter.ColumnDef> featureTaskColumns() {
        List<AbsDBAdapter.ColumnDef> columns = new ArrayList<>();
        columns.add(new AbsDBAdapter.ColumnDef(idColumn, "integer primary key autoincrement"));
        columns.add(new AbsDBAdapter.ColumnDef(dateColumn, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(feature1Column, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(feature2Column, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(feature3Column, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(feature4Column, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(params1Column, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(params2Column, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(params3Column, "text"));
        columns.add(new AbsDBAdapter.ColumnDef(params4Column, "text"));
        return columns;
    }

    /**
     * The three duration tables are built from createReadTimeColumns, so their schemas stay
     * identical.
     */
    public String createTodayDurationSql() {
        return generateCreateTableSql(todayDurationTable, createReadTimeColumns());
    }

    public String createHistoryDurationSql() {
        return generateCreateTableSql(histroyDurationTable, createReadTimeColumns());
    }

    public String createTodayAccumalateDurationSql() {
        return generateCreateTableSql(todayAccumalateDurationTable, createReadTimeColumns());
    }

    /**
     * A shared column list means a row read from one duration table fits every other; a change
     * here changes all three tables.
     */
    private List<AbsDBAdapter.ColumnDef> createReadTimeColumns() {
        List<AbsDBAdapter.ColumnDef> data = new ArrayList<>();
        data.add(new AbsDBAdapter.ColumnDef(idColumn, "integer primary key autoincrement"));
        data.add(new AbsDBAdapter.ColumnDef(accountColumn, "text"));
        data.add(new AbsDBAdapter.ColumnDef(dateColumn, "text"));
        data.add(new AbsDBAdapter.ColumnDef(bidColumn, "text"));
        data.add(new AbsDBAdapter.ColumnDef(formatColumn, "text"));
        // The default of 0 matches the 0 that buildReadTimeValues and updateTimeAndBookpath always
        // write.
        data.add(new AbsDBAdapter.ColumnDef(timeColumn, "text default 0"));
        data.add(new AbsDBAdapter.ColumnDef(resTypeColumn, "text"));
        data.add(new AbsDBAdapter.ColumnDef(bookpathColumn, "text"));
        data.add(new AbsDBAdapter.ColumnDef(booknameColumn, "text"));
        data.add(new AbsDBAdapter.ColumnDef(params1Column, "text"));
        data.add(new AbsDBAdapter.ColumnDef(params2Column, "text"));
        data.add(new AbsDBAdapter.ColumnDef(params3Column, "text"));
        data.add(new AbsDBAdapter.ColumnDef(params4Column, "text"));
        return data;
    }


    //------------------------------------------------- featureTaskTable --------------------------------------------------
    public synchronized void resetFeatureTask(String date) {
        delete(featureTaskTable, null, null);
        deleteStaleAccumulateDurations(date);
    }

    /**
     * Sums the decoded durations over every date of the account's today rows whose resType is club
     * or listen.
     */
    public int getClubAndListenDuration(String account) {
        String selection = accountColumn + " =? and (" + resTypeColumn + " = 'club' or " + resTypeColumn + " = 'listen')";
        String[] args = {account};
        return sumTime(todayDurationTable, selection, args);
    }

    /**
     * Complement of getClubAndListenDuration, except that rows with a NULL resType match neither
     * query, because SQL comparisons with NULL are never true.
     */
    public int getNonClubListenDuration(String account) {
        String selection = accountColumn + " =? and " + resTypeColumn + " != 'club' and " + resTypeColumn + " != 'listen'";
        String[] args = {account};
        return sumTime(todayDurationTable, selection, args);
    }

    @Deprecated
    public int getNonClubListenHistoryDuration(String account) {
        String selection = accountColumn + " =? and " + resTypeColumn + " != 'club' and " + resTypeColumn + " != 'listen'";
        String[] args = {account};
        return sumTime(histroyDurationTable, selection, args);
    }

    /**
     * Reads only the first row matching account, date, bid and resType; it returns 0 when no row
     * exists or the stored value cannot be decoded and parsed as an integer.
     */
    public int getReadTimeSeconds(ReadTask task) {
        int time = 0;
        Cursor cursor = null;
        try {
            String selection = accountColumn + " =? and " + dateColumn + " =? and " + bidColumn
                    + " =? and " + resTypeColumn + " =? ";
            String[] selectionArgs = new String[]{task.getAccount(), task.getDate(), task.getBid(), task.getResType()};
            cursor = query(todayDurationTable, null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    String bookpath = cursor.getString(cursor.getColumnIndex(bookpathColumn));
                    try {
                        String durationStr = ReadTimeUtil.decodeDuration(bookpath);
                        if (!TextUtils.isEmpty(durationStr)) {
                            time = Integer.parseInt(durationStr);
                        }
                    } catch (Throwable e) {
                        LOG.e(LOG_TAG, e);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
        return time;
    }


    /**
     * 按(账号，日期，书籍id，资源类型)累积阅读时长
     *
     * @param readTask
     */
    public void updateTodayAccumalateDuration(ReadTask readTask) {
        // Uses getAccumulateDate rather than getDate, so these rows can be grouped by a date other
        // than the task's own date.
        String selection = accountColumn + " =? and " + dateColumn + " =? and " + bidColumn
                + " =? and " + resTypeColumn + " =? ";
        String[] selectionArgs = {readTask.getAccount(), readTask.getAccumulateDate(),
                readTask.getBid(), readTask.getResType()};

        // Slot 0 is a placeholder for the bookpath that updateReadTime replaces with the new
        // total; the other four bind the where placeholders in the same order as selection.
        String[] updateArgs = {
                readTask.getBookpath(), readTask.getAccount(), readTask.getAccumulateDate(), readTask.getBid(),
                readTask.getResType()};

        updateReadTime(todayAccumalateDurationTable, readTask, selection, selectionArgs, updateArgs);
    }

    /**
     * Sums one account's accumulated durations for one date, leaving out club and listen rows;
     * rows with a NULL resType are left out as well.
     */
    public int getAccumulateDuration(String account, String date) {
        String selection = accountColumn + " =? and " + dateColumn + " =? and "
                + resTypeColumn + " != 'club' and "
                + resTypeColumn + " != 'listen'";
        String[] selectionArgs = {account, date};
        return sumTime(todayAccumalateDurationTable, selection, selectionArgs);
    }

    @Deprecated
    public synchronized void updateHistoryDuration(ReadTask readTask) {
        if (readTask == null) {
            return;
        }
        readTask.setDate("0");
        String selection = accountColumn + " =? and " + bidColumn + " =? and " + resTypeColumn + " =? ";
        String[] selectionArgs = {readTask.getAccount(), readTask.getBid(), readTask.getResType()};

        String[] updateArgs = {readTask.getBookpath(), readTask.getAccount(),
                readTask.getBid(), readTask.getResType()};

        updateReadTime(histroyDurationTable, readTask, selection, selectionArgs, updateArgs);
    }

    /**
     * Unlike updateTodayAccumalateDuration it does not add to the stored value: it writes the
     * task's bookpath as given, so the task must already carry the full encoded total. It inserts
     * a new row when nothing matches.
     */
    public void updateTodayDuration(ReadTask readTask) {
        if (readTask == null) {
            return;
        }
        String selection = accountColumn + " =? and " + dateColumn + " =? and "
                + bidColumn + " =? and " + resTypeColumn + " =? ";
        String[] selectionArgs = {readTask.getAccount(), readTask.getDate(),
                readTask.getBid(), readTask.getResType()};
        Cursor cursor = null;
        try {
            cursor = query(todayDurationTable, null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The first value binds the new bookpath and the rest bind the selection
                    // placeholders in the order they appear in it.
                    Object[] o = {readTask.getBookpath(), readTask.getAccount(), readTask.getDate(),
                            readTask.getBid(), readTask.getResType()};
                    updateTimeAndBookpath(todayDurationTable, selection, o);
                }
            } else {
                insertReadTime(todayDurationTable, readTask);
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, todayDurationTable + " updateReadTime error\n" + readTask.toString(), e);
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Merges a record into the row for its date: when one exists, each stored feature becomes its
     * bitwise OR with the new value, so stored 5 with new 2 gives 7 and bits are never cleared;
     * otherwise a new row is inserted with the date and the features.
     */
    public synchronized void saveFeatureRecord(FeatureRecord record) throws IndexOutOfBoundsException {
        if (record == null) {
            return;
        }
        Cursor cursor = null;
        // Caps the loop at four columns even when the record has more features.
        int columnSize = Math.min(record.getFeatureCount(), featureColumns.length);
        String[] columns = {idColumn};
        String[] selectionArgs = {record.getDate()};
        try {
            cursor = query(featureTaskTable, columns, dateColumn + "=?", selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The array holds one slot per feature and one more for the date bound by the
                // where clause, matching the placeholders in the built statement.
                Object[] updateArgs = new Object[columnSize + 1];
                StringBuilder updateSql = new StringBuilder();
                updateSql.append("update ").append(featureTaskTable).append(" set ");
                for (int i = 0; i < columnSize; i++) {
                    // Builds, for example, "feature1=(feature1|?)", so the merge happens in SQL
                    // against the value already stored.
                    updateSql.append(featureColumns[i]).append("=(").append(featureColumns[i]).append("|?)");
                    if (i != columnSize - 1) {
                        updateSql.append(" , ");
                    }
                }
                updateSql.append(" where ").append(dateColumn).append("=? ");
                String sql = updateSql.toString();
                LOG.I("LOG", "UPDATE FEATURE SQL:" + sql);
                for (int i = 0; i < columnSize; i++) {
                    updateArgs[i] = record.getFeature(i);
                }
                updateArgs[columnSize] = record.getDate();
                execSQL(sql, updateArgs);
            } else {
                ContentValues values = new ContentValues();
                values.put(dateColumn, record.getDate());
                for (int i = 0; i < columnSize; i++) {
                    values.put(featureColumns[i], record.getFeature(i));
                }
                insert(featureTaskTable, null, values);
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Returns, for each feature column, the bitwise OR over every row of every date, so rows
     * holding 1 and 4 give 5. The result stays all zeros when the table is empty or any feature
     * column is missing.
     */
    public synchronized long[] getFeatureTotals() {
        Cursor c = null;
        long[] result = new long[featureColumns.length];
        int[] indexs = new int[result.length];
        try {
            c = query(featureTaskTable, null, null, null, null, null, null);
            boolean enable = true;
            if (c == null || c.getCount() <= 0) {
                enable = false;
            } else {
                // check index
                for (int i = 0; i < indexs.length; i++) {
                    indexs[i] = c.getColumnIndex(featureColumns[i]);
                    // One missing column is enough to turn enable off, so getLong is never called
                    // with index -1.
                    enable &= indexs[i] != -1;
                }
            }
            while (enable && c.moveToNext()) {
                for (int i = 0; i < result.length; i++) {
                    result[i] |= c.getLong(indexs[i]);
                }
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, e.getMessage(), e);
        } finally {
            Util.close(c);
        }
        return result;
    }

    /**
     * Turns each matching row into an object with bid, format, decoded time and resType; a row
     * that fails to build is logged and left out, and an empty array is returned when nothing
     * matches.
     */
    private synchronized JSONArray queryReadTimeJson(String table, String selection, String[] selectionArgs) {
        JSONArray readArray = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = query(table, null, selection, selectionArgs, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return readArray;
            }
            while (cursor.moveToNext()) {
                try {
                    JSONObject object = new JSONObject();
                    // The bid is read as an integer here, though the column is declared as text.
                    object.put("bid", cursor.getInt(cursor.getColumnIndex(bidColumn)));
                    object.put("format", cursor.getString(cursor.getColumnIndex(formatColumn)));
                    String bookpath = cursor.getString(cursor.getColumnIndex(bookpathColumn));
                    int time = 0;
                    try {
                        String timeStr = ReadTimeUtil.decodeDuration(bookpath);
                        if (!TextUtils.isEmpty(timeStr)) {
                            time = Integer.parseInt(timeStr);
                        }
                    } catch (Throwable e) {
                        LOG.e(LOG_TAG, e);
                    }
                    object.put("time", time);
                    String resType = cursor.getString(cursor.getColumnIndex(resTypeColumn));
                    if (TextUtils.isEmpty(resType)) {
                        // An empty or null resType is sent as an empty string.
                        resType = "";
                    }
                    object.put("resType", resType);
                    readArray.put(object);
                } catch (Throwable e) {
                    LOG.E(LOG_TAG, table + " query error json", e);
                }
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, table + " getReadTimeJson error", e);
        } finally {
            Util.close(cursor);
        }
        return readArray;
    }

    /**
     * Adds up the decoded durations of the matching rows; a row that cannot be decoded or parsed
     * counts as 0 and does not stop the sum, and the total is an int.
     */
    private synchronized int sumTime(String table, String selection, String[] selectionArgs) {
        int sum = 0;
        Cursor cursor = null;
        try {
            cursor = query(table, null, selection, selectionArgs, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return 0;
            }
            while (cursor.moveToNext()) {
                String bookpath = cursor.getString(cursor.getColumnIndex(bookpathColumn));
                int time = 0;
                try {
                    String timeStr = ReadTimeUtil.decodeDuration(bookpath);
                    if (!TextUtils.isEmpty(timeStr)) {
                        time = Integer.parseInt(timeStr);
                    }
                } catch (Throwable e) {
                    LOG.e(LOG_TAG, e);
                }
                sum += time;
            }
        } catch (Throwable e) {
            LOG.e(LOG_TAG, e);
        } finally {
            Util.close(cursor);
        }
        return sum;
    }

    /**
     * Leaves bookname and the params columns unset and writes time as 0, matching every other
     * write path.
     */
    private ContentValues buildReadTimeValues(ReadTask readTask) {
        ContentValues values = new ContentValues();
        values.put(accountColumn, readTask.getAccount());
        values.put(dateColumn, readTask.getDate());
        values.put(bidColumn, readTask.getBid());
        values.put(formatColumn, readTask.getFormat());
        values.put(timeColumn, 0);
        values.put(resTypeColumn, readTask.getResType());
        values.put(bookpathColumn, readTask.getBookpath());
        return values;
    }

    /**
     * Gives 0 when decoding yields nothing or parsing fails, so a bad row never aborts the
     * caller's loop.
     */
    private int parseBookpathTime(String bookpath) {
        int bookPathInt = 0;
        try {
            String timeStr = ReadTimeUtil.decodeDuration(bookpath);
            if (!TextUtils.isEmpty(timeStr)) {
                bookPathInt = Integer.parseInt(timeStr);
            }
        } catch (Throwable e) {
            LOG.e(LOG_TAG, e);
        }
        return bookPathInt;
    }

    /**
     * Keeps the bids in array order; optString gives an empty string when an element has no bid
     * key.
     */
    private List<String> parseBids(JSONArray historyArray) {
        List<String> bidList = new ArrayList<>();
        for (int i = 0; i < historyArray.length(); i++) {
            JSONObject jsonObj = historyArray.optJSONObject(i);
            String bid = jsonObj.optString("bid");
            bidList.add(bid);
        }
        return bidList;
    }

    /**
     * An id of -1 is logged as an insert failure; the insert log line is written in either case.
     */
    private synchronized void insertReadTime(String table, ReadTask readTask) {
        ContentValues v = buildReadTimeValues(readTask);
        long id = insert(table, null, v);
        if (id == -1)
            LOG.E(LOG_TAG, "insertReadTime error");
        LOG.I(LOG_TAG, table + " insert \n" + readTask.toString());
    }

    /**
     * The first element of updateArgs binds the bookpath placeholder; the rest must bind the
     * placeholders of the selection, in order.
     */
    private synchronized void updateTimeAndBookpath(String table, String selection, Object[] updateArgs) {
        String sql = "update " + table + " set " + timeColumn + " = 0, " + bookpathColumn + " =? "
                + " where " + selection;
        execSQL(sql, updateArgs);
        LOG.I(LOG_TAG, table + " update \n" + selection + updateArgs.toString());
    }

    /**
     * Adds the task's duration to the stored total: a row decoding to 120 with a duration of 30 is
     * rewritten with encodeDuration(150). The new value is also stored back into the task's
     * bookpath. With no matching row, the task is inserted with the bookpath it already holds.
     */
    private synchronized void updateReadTime(String table, ReadTask readTask, String selection, String[] selectionArgs, String[] updateArgs) {
        if (readTask == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = query(table, null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String bookpath = cursor.getString(cursor.getColumnIndex(bookpathColumn));
                    int time = 0;
                    try {
                        String timeStr = ReadTimeUtil.decodeDuration(bookpath);
                        if (!TextUtils.isEmpty(timeStr)) {
                            time = Integer.parseInt(timeStr);
                        }
                    } catch (Throwable e) {
                        LOG.e(LOG_TAG, e);
                    }
                    readTask.setBookpath(ReadTimeUtil.encodeDuration(time + readTask.getDuration()));
                    // Slot 0 is replaced here so the update binds the freshly encoded total
                    // instead of the placeholder the caller passed.
                    updateArgs[0] = readTask.getBookpath();
                    updateTimeAndBookpath(table, selection, updateArgs);
                }
            } else {
                insertReadTime(table, readTask);
            }
        } catch (Throwable e) {
            LOG.E(LOG_TAG, table + " updateReadTime error\n" + readTask.toString(), e);
        } finally {
            Util.close(cursor);
        }
    }

    private synchronized void deleteByAccount(String table, String account) {
        try {
            delete(table, accountColumn + " = ? ", new String[]{account});
            LOG.I(LOG_TAG, table + " delete ");
        } catch (Throwable e) {
            LOG.E(LOG_TAG, table + " delete error", e);
        }
    }

    /**
     * Builds one placeholder per bid after the account placeholder, so three bids give "in
     * (?,?,?)" and an argument array of four; importReadTimeJson calls it only with a non-empty
     * list.
     */
    private synchronized void deleteHistoryDurationBids(String account, List<String> bidList) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from ").append(histroyDurationTable).append(" where ").append(accountColumn).append(" = ? and ").append(bidColumn).append(" in (");
            Object[] args = new Object[bidList.size() + 1];
            args[0] = account;
            for (int i = 0; i < bidList.size(); i++) {
                String bid = bidList.get(i);
                if (i != 0) {
                    sql.append(",");
                }
                sql.append("?");
                args[i + 1] = bid;
            }
            sql.append(")");
            String sqlStr = sql.toString();
            execSQL(sqlStr, args);
            LOG.I(LOG_TAG, histroyDurationTable + " delete \n" + sqlStr);
        } catch (Throwable e) {
            LOG.E(LOG_TAG, histroyDurationTable + " delete error", e);
        }
    }

    /**
     * Deletes every accumulated row whose date is not the given one.
     */
    private void deleteStaleAccumulateDurations(String date) {
        String selection = dateColumn + " !=?";
        String[] selectionArgs = {date};
        delete(todayAccumalateDurationTable, selection, selectionArgs);
    }

    /**
     * Reads all old rows first and closes the cursor, then inserts them into the new table in one
     * transaction; an empty or unreadable old table inserts nothing.
     */
    public void migrateTable(String oldTable, String newTable) {
        List<ReadTask> createTasks = new ArrayList<>();
        String command = "select * from " + oldTable;
        Cursor cursor = null;
        try {
            cursor = execRawQuery(command);
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            while (cursor.moveToNext()) {
                String bookpath = cursor.getString(cursor.getColumnIndex(bookpathColumn));
                int time = cursor.getInt(cursor.getColumnIndex(timeColumn));
                String bookId = cursor.getString(cursor.getColumnIndex(bidColumn));
                String format = cursor.getString(cursor.getColumnIndex(formatColumn));
                String account = cursor.getString(cursor.getColumnIndex(accountColumn));
                String date = cursor.getString(cursor.getColumnIndex(dateColumn));
                // The task is built with the current fixed timestamp and an empty resType, then
                // its date is overwritten with the stored date so the copy keeps its original day.
                ReadTask task = new ReadTask(new Date(DATE.getFixedTimeStamp()), account, bookId, "", format, time, bookpath);
                task.setDate(date);
                createTasks.add(task);
            }
        } catch (Throwable e) {
            LOG.e(LOG_TAG, e);
        } finally {
            Util.close(cursor);
        }
        if (createTasks.size() == 0) {
            return;
        }
        beginTransaction();
        for (ReadTask task : createTasks) {
            // insertReadTime writes the old bookpath as it is and sets time to 0 in the new table.
            insertReadTime(newTable, task);
        }
        setTransactionSuccessful();
        endTransaction();
    }

}
