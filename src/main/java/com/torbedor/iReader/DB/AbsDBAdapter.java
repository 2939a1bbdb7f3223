/*
 * Gives the app's SQLite adapters a common base: a subclass opens mDB in init, and each wrapper
 * here checks mDB first. When the open failed or close ran, writes do nothing and reads answer
 * null, -1 or 0 instead of throwing. Calling init again after close can reopen the database when
 * the subclass opens only while mDB is null, as DBAdapter's init does.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.tools.LOG;

import java.util.List;

/**
 * Base of the app's SQLite adapters: holds the open database (mDB, opened by init) and wraps its
 * calls so that a database that failed to open gives empty answers instead of throwing.
 */
public abstract class AbsDBAdapter {

    /**
     * Null until init succeeds, and again after close.
     */
    public SQLiteDatabase mDB;

    /**
     * Opens mDB.
     */
    public abstract void init();

    /**
     * A failure while closing is only logged; mDB is dropped either way, so later calls see a
     * closed adapter.
     */
    public synchronized void close() {
        if (mDB != null) {
            try {
                mDB.close();
            } catch (Throwable e) {
                LOG.e(e);
            }
            mDB = null;
        }
    }

    public void execSQL(String sql) {
        if (mDB != null) {
            mDB.execSQL(sql);
        }
    }

    public void execSQL(String sql, Object[] args) {
        if (mDB != null) {
            mDB.execSQL(sql, args);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        if (mDB == null) {
            // Callers get null rather than a cursor and must check for it before reading.
            return null;
        }
        return mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor execRawQuery(String sql) {
        return execRawQuery(sql, null);
    }

    public Cursor execRawQuery(String sql, String[] args) {
        return mDB == null ? null : mDB.rawQuery(sql, args);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // -1 is also SQLiteDatabase.insert's answer on failure, so callers test one value for both
        // cases.
        return mDB == null ? -1 : mDB.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDB == null ? 0 : mDB.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDB == null ? 0 : mDB.delete(table, whereClause, whereArgs);
    }

    /**
     * With no database this call and the two below do nothing, so a begin, try, successful,
     * finally-end sequence still runs without error.
     */
    public void beginTransaction() {
        if (mDB != null) {
            mDB.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        // The inTransaction check makes a call with no matching begin a no-op instead of an
        // exception.
        if (mDB != null && mDB.inTransaction()) {
            mDB.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (mDB != null && mDB.inTransaction()) {
            mDB.endTransaction();
        }
    }

    /**
     * "create table if not exists NAME (col type, ...)" from the column definitions.
     */
    public String generateCreateTableSql(String table, List<ColumnDef> columns) {
        // For table t with columns (id, "integer") and (name, "text unique") this builds "create
        // table if not exists t (id integer, name text unique)"; each type string is copied as
        // given, constraints included.
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns.get(i).name).append(' ').append(columns.get(i).type);
        }
        return sql.append(')').toString();
    }

    /**
     * One column of a table: its name and its SQL type with constraints.
     */
    public static class ColumnDef {
        public final String name;
        public final String type;

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}
