/*
 * Keeps key strings in the database history table through DBAdapter: saveHistory adds one,
 * getHistoryPage returns a page of rows as text, and trimHistory cuts the table to the newest
 * maxCount rows by _id. saveHistory only records the limit, so trimHistory must be called
 * afterwards for it to apply.
 */
package app.download5;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

public class HistoryManager {

    public int maxCount = 100;

    public static final HistoryManager INSTANCE = new HistoryManager();

    public static HistoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * max replaces maxCount for later trimHistory calls; the existing entry for key is deleted
     * before the insert.
     */
    public void saveHistory(String key, int max) {
        maxCount = max;
        HistoryRecord record = new HistoryRecord();
        record.info = key;

        DBAdapter.getInstance().deleteHistory(key);
        DBAdapter.getInstance().insertHistory(record);
    }

    public void clearHistory() {
        DBAdapter.getInstance().execSQL("delete from history");
    }

    public void removeHistory(int recordId) {
        DBAdapter.getInstance().deleteHistory(recordId);
    }

    /**
     * pageNumber counts from 1: pageSize 10 and pageNumber 2 give offset 10, so cursor rows 10
     * through 19 come back as "id,info|id,info...". An empty table or an offset past the end
     * yields "".
     */
    public String getHistoryPage(int pageSize, int pageNumber) {
        StringBuilder result = new StringBuilder("");
        Cursor cursor = DBAdapter.getInstance().queryHistory(null, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return "";
        }
        int offset = (pageNumber - 1) * pageSize;
        if (offset < 0)
            offset = 0;

        // This local maxCount is the page's end index, not the stored limit.
        int maxCount = offset + pageSize;
        int index = 0;

        while (cursor.moveToNext()) {
            if (index >= maxCount)
                break;

            if (index < offset) {
                index++;
                continue;
            }

            int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
            String info = cursor.getString(cursor.getColumnIndex("info"));
            // The separator goes before every row except the page's first.
            if (index > offset)
                result.append("|");
            result.append(recordId + "," + info);

            index++;
        }
        cursor.close();
        return result.toString();
    }

    public void trimHistory() {
        int maxID = 0;

        try {
            // The row at offset maxCount in descending _id order is the newest one to drop: with
            // maxCount 100 and 150 rows it is the 101st newest, and deleting every _id at or below
            // it keeps 100. With maxCount rows or fewer the query is empty and nothing is deleted.
            String sql = "select * from history" + " order by _id desc" + " limit " + maxCount + ",1";
            Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
            if (cursor == null)
                return;
            if (cursor.getCount() <= 0) {
                cursor.close();
                return;
            }

            if (cursor.moveToNext())
                maxID = cursor.getInt(cursor.getColumnIndex("_id"));

            cursor.close();

            if (maxID > 0) {
                sql = "delete from history where _id<=" + maxID;
                DBAdapter.getInstance().execSQL(sql);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
