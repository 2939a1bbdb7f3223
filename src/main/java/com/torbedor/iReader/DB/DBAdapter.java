/*
 * Keeps one process-wide adapter over book.db, which stores local books, their places on the
 * shelf, bookmarks, highlights and history. getInstance builds the adapter and opens the database
 * once. Book deletes and moves run removeFromShelf and then putOnShelf inside a transaction, so
 * the book row and its shelf rows change together. Shelf order is a number on each row: a new item
 * takes one less than the current lowest, so the latest placement sorts first. Rows are turned
 * into objects through small helpers that read missing or null columns as "" or 0.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import reader.highlight.ParagraphHighLights;

import app.book.BookHolder;
import app.book.BookStatus;

/**
 * The app's book database: the local books (table booklist) and the shelf layout (table
 * shelfItem: books at the top level, folders, and books inside folders, each with its order).
 * Book rows are read with "_id" as their id column, as the shelf cursors expect.
 */
public class DBAdapter extends AbsDBAdapter {

    /**
     * The version stays 1 and onUpgrade is empty; Helper.onOpen adds later tables with
     * create-if-not-exists instead.
     */
    public static final String DB_NAME = "book.db";
    public static final int DB_VERSION = 1;

    public static final String TABLENAME_BOOKLIST = "booklist";
    public static final String TABLENAME_SHELFITEM = "shelfItem";
    public static final String TABLENAME_MARKLIST = "marklist";
    public static final String TABLENAME_HIGHLIGHT = "highlight";
    public static final String TABLENAME_IDEA = "idea";
    public static final String TABLENAME_IDEA_COUNT = "ideacount";

    /** Shelf item types: a book at the top level, a folder, a book inside a folder, the "add more" tile. */
    public static final int SHELF_ITEM_TYPE_BOOK = 1;
    public static final int SHELF_ITEM_TYPE_FOLDER = 2;
    public static final int SHELF_ITEM_TYPE_BOOK_IN_FOLDER = 3;
    public static final int SHELF_ITEM_TYPE_PLUS = 5;

    /** The class name of the shelf's top level. */
    public static final String CLASS_SHELF = "书架";

    /** Book rows with their id also under "_id". */
    private static final String BOOK_COLUMNS = "id AS _id, *";

    /**
     * Volatile, so the unlocked read in getInstance never sees an adapter whose init has not
     * finished.
     */
    public static volatile DBAdapter instance;
    /**
     * Made by the first init and kept, so a later init on the same adapter reuses it.
     */
    public Helper helper;

    public static DBAdapter getInstance() {
        if (instance == null) {
            synchronized (DBAdapter.class) {
                // A caller that waited for the lock finds the adapter the first caller built and
                // makes no second one.
                if (instance == null) {
                    DBAdapter adapter = new DBAdapter();
                    // init runs before the field is set, so no other thread gets an unopened
                    // adapter. If the open fails, the adapter is still kept with mDB null, and
                    // getInstance does not try again.
                    adapter.init();
                    instance = adapter;
                }
            }
        }
        return instance;
    }

    /**
     * A class names a folder unless it is empty or one of the names the shelf's top level goes by.
     */
    public static boolean isFolderTypeBookShelf(String className) {
        // Examples: null, "" and "0" give false, as do CLASS_SHELF and the other top-level name; a
        // name such as "Novels" gives true.
        return !TextUtils.isEmpty(className) && !"全部图书".equals(className) && !"0".equals(className)
                && !CLASS_SHELF.equals(className);
    }

    @Override
    public synchronized void init() {
        // The helper outlives a failed open, so a later init retries getWritableDatabase with the
        // same helper.
        if (helper == null) {
            helper = new Helper(APP.getAppContext());
        }
        try {
            // Opening only while mDB is null keeps the current handle when init is called on an
            // open adapter.
            if (mDB == null) {
                mDB = helper.getWritableDatabase();
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public synchronized void close() {
        // Clearing instance makes the next getInstance build and open a new adapter instead of
        // returning this closed one.
        super.close();
        if (helper != null) {
            helper.close();
        }
        instance = null;
    }

    // ---------------------------------------------------------------- books

    /**
     * Adds the book and, once the shelf table exists, puts it first on the shelf (or first in its
     * folder). Returns the new row id, or -1.
     */
    public synchronized long insertBook(BookItem item) {
        ContentValues values = toValues(item);
        // The path column is unique, so a second book at a stored path fails here and -1 comes
        // back with no shelf row made.
        long id = insert(TABLENAME_BOOKLIST, null, values);
        if (id < 0) {
            return id;
        }
        // The item takes its row id before putOnShelf, so the caller's object matches the stored
        // row.
        item.mID = id;
        // Before the shelf table exists the book is stored with no shelf row.
        if (queryShelfItemTableExist()) {
            putOnShelf(id, item.mClass);
        }
        return id;
    }

    /**
     * Adds the book, or updates the row of the book already at its path; relBookId names the shelf
     * book it came with (unused while the shelf keeps no relations). Returns the row id, or -1.
     */
    public synchronized long insertUpdateBook(BookItem item, int relBookId) {
        // The path decides between insert and update, so calling this twice for the same file
        // keeps one row.
        BookItem old = queryBook(item.mFile);
        if (old == null) {
            return insertBook(item);
        }
        item.mID = old.mID;
        // The update rewrites every column from the item, class included, but leaves the book's
        // shelf rows where they are; moveBookToFolder is what changes those.
        updateBook(item);
        return item.mID;
    }

    public synchronized void updateBook(BookItem item) {
        update(TABLENAME_BOOKLIST, toValues(item), "id=?", new String[]{String.valueOf(item.mID)});
    }

    /**
     * Removes the book at this path from the books and from the shelf; a folder left empty goes
     * too.
     */
    public synchronized void deleteBook(String path) {
        // An unknown path does nothing.
        BookItem item = queryBook(path);
        if (item == null) {
            return;
        }
        deleteBook(item.mID);
    }

    /** Deletes the shelf row of the book with this (online) book id, when there is one. */
    public synchronized void deleteBookByBookId(int bookId) {
        // The whole book row goes, along with its shelf rows, through deleteBook(long).
        BookItem item = queryBookID(bookId);
        if (item != null) {
            deleteBook(item.mID);
        }
    }

    public synchronized void deleteBook(long id) {
        // One transaction, so a failure leaves no book without shelf rows and no shelf rows
        // without a book; an exception skips setTransactionSuccessful, and the finally block then
        // rolls back.
        beginTransaction();
        try {
            delete(TABLENAME_BOOKLIST, "id=?", new String[]{String.valueOf(id)});
            removeFromShelf(id);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public BookItem queryBook(String path) {
        // firstBook applies no order, so when several rows match, whichever SQLite returns first
        // comes back.
        return firstBook("path=?", new String[]{path});
    }

    public BookItem queryBook(long id) {
        return firstBook("id=?", new String[]{String.valueOf(id)});
    }

    /** The book with this online book id. */
    public BookItem queryBookID(int bookId) {
        return firstBook("bookid=?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Book rows (with "_id") that match the selection, newest read first unless an order is given.
     */
    public BookItem queryBookID(int bookId, int type) {
        // Both the online book id and the type must match; null when no row does.
        return firstBook("bookid=? and type=?", new String[]{String.valueOf(bookId), String.valueOf(type)});
    }

    /** The magazines (books of the type) that are on the shelf, for their update check. */
    public java.util.ArrayList<com.torbedor.iReader.read.chap.BookUpdateItem> queryMagazineUpdateBook(int type) {
        java.util.ArrayList<com.torbedor.iReader.read.chap.BookUpdateItem> items = new java.util.ArrayList<>();
        // Every book row of the type, on the shelf or not; each item carries only its online id
        // and that type.
        Cursor cursor = query(TABLENAME_BOOKLIST, null, "type=?", new String[]{String.valueOf(type)}, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                com.torbedor.iReader.read.chap.BookUpdateItem item = new com.torbedor.iReader.read.chap.BookUpdateItem();
                item.bookId = integer(cursor, "bookid");
                item.bookType = type;
                items.add(item);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /** Puts the book first on the shelf (or first in its folder). */
    public synchronized void pushBookToFirstOrder(long id) {
        // Without the shelf table there is no order to change.
        if (!queryShelfItemTableExist()) {
            return;
        }
        BookItem item = queryBook(id);
        if (item == null) {
            return;
        }
        // Removal comes first because removeFromShelf drops every non-folder row of this id, a
        // newly put one included. Example: top-level orders 1000000 (this book) and 1000001; after
        // removal the lowest is 1000001, so the book comes back at 1000000, still first.
        removeFromShelf(id);
        putOnShelf(id, item.mClass);
    }

    public Cursor queryBooks(String selection, String orderBy, String[] selectionArgs) {
        if (mDB == null) {
            return null;
        }
        // selection and orderBy are pasted into the SQL as given, while values go through
        // selectionArgs. With neither, every book comes back, most recently read first, each row
        // also carrying "_id" for creatHolder.
        String sql = "select " + BOOK_COLUMNS + " from " + TABLENAME_BOOKLIST
                + (TextUtils.isEmpty(selection) ? "" : " where " + selection)
                + " order by " + (TextUtils.isEmpty(orderBy) ? "readlasttime desc" : orderBy);
        return mDB.rawQuery(sql, selectionArgs);
    }

    /** The resource fields of a catalog book (type 5), by row id. */
    public Cursor queryCatalogItemById(long id) {
        return query(TABLENAME_BOOKLIST, new String[]{"resource_type", "resource_name", "resource_id", "resource_version"},
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /** Stores the full pinyin of the book's name, computing it when the item has none. */
    public synchronized void updateBookQuanPin(BookItem item) {
        // A null item does nothing.
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(item.mPinYinAll)) {
            // The computed pinyin stays on the item as well, so the caller sees what was stored.
            item.mPinYinAll = SearchLocalBookUtil.getPinYin(item.mName);
        }
        ContentValues values = new ContentValues();
        values.put("ext_txt3", item.mPinYinAll);
        update(TABLENAME_BOOKLIST, values, "id=?", new String[]{String.valueOf(item.mID)});
    }

    /** A shelf holder from the book row the cursor is on. */
    public BookHolder creatHolder(Cursor cursor) {
        // A null cursor gives null.
        if (cursor == null) {
            return null;
        }
        try {
            BookHolder holder = new BookHolder();
            // The cursor must be on a row that has "_id", as the rows of queryBooks,
            // queryShelfItemBooks and queryAllBookWithoutCategory do; without it
            // getColumnIndexOrThrow throws, the error is logged and null comes back. Other missing
            // columns read as "" or 0.
            holder.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            holder.bookName = string(cursor, "name");
            holder.bookPath = string(cursor, "path");
            holder.coverPath = string(cursor, "coverpath");
            holder.bookType = integer(cursor, "type");
            holder.bookId = integer(cursor, "bookid");
            holder.author = string(cursor, "author");
            holder.coverUpdated = integer(cursor, "coverusedef") == 0;
            holder.newChapterCount = integer(cursor, "newchapcount");
            // Derived from the count: 3 new chapters gives true, 0 gives false.
            holder.newChapter = holder.newChapterCount > 0;
            holder.readSummary = string(cursor, "readsummary");
            holder.readPosition = string(cursor, "readposition");
            holder.readPercent = string(cursor, "readpercent");
            holder.bookClass = string(cursor, "class");
            holder.pinYin = string(cursor, "pinyin");
            holder.quanPin = string(cursor, "ext_txt3");
            holder.chapterCount = integer(cursor, "ext_int2");
            holder.totalSize = integer(cursor, "downtotalsize");
            holder.downStatus = integer(cursor, "downstatus");
            holder.shelfHidden = integer(cursor, "shelfhide") == 1;
            // Each holder gets a fresh status; none of it is read from the row.
            holder.status = new BookStatus();
            return holder;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    // ---------------------------------------------------------------- shelf

    public boolean queryShelfItemTableExist() {
        // Looks the table up in sqlite_master; with no database the cursor is null and the answer
        // is false.
        Cursor cursor = execRawQuery("select name from sqlite_master where type='table' and name=?",
                new String[]{TABLENAME_SHELFITEM});
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean createShelfItem() {
        try {
            // execSQL does nothing without a database, so the existence check afterwards decides
            // the result.
            execSQL(generateCreateTableSql(TABLENAME_SHELFITEM, shelfItemColumns()));
            return queryShelfItemTableExist();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    public long insertShelfItem(long id, int type, int order, int orderInFolder, String className) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", id);
        values.put("shelfItemType", type);
        values.put("shelfItemOrder", order);
        values.put("shelfItemOrderInFolder", orderInFolder);
        values.put("shelfItemClass", className);
        // Only folder rows carry the pinyin of their name in item_ext_txt1;
        // updateShelfItemFolderQuanPin can replace it later.
        if (type == SHELF_ITEM_TYPE_FOLDER) {
            values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(className));
        }
        return insert(TABLENAME_SHELFITEM, null, values);
    }

    /** Whether the book already has its place at the shelf's top level or in a folder. */
    public boolean queryShelfItemIsExistById(long id) {
        // Folder rows are left out because putOnShelf gives them shelfItemId -1, not a book id.
        Cursor cursor = query(TABLENAME_SHELFITEM, new String[]{"shelfItemId"}, "shelfItemId=? and shelfItemType<>?",
                new String[]{String.valueOf(id), String.valueOf(SHELF_ITEM_TYPE_FOLDER)}, null, null, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The shelf's top level in order: folders, books and the "add more" tile, each row with its
     * shelf columns and, for books, the book's columns (hidden books left out).
     */
    public Cursor queryShelfItems() {
        // The left join pairs only non-folder rows with books, so folder rows keep null book
        // columns, and "b.shelfhide is null" keeps them while hidden books drop out. The first
        // argument is the folder type for the join; the next three are the types listed after
        // "in".
        return execRawQuery("select s.*, b.id AS _id, b.* from " + TABLENAME_SHELFITEM + " s left join "
                + TABLENAME_BOOKLIST + " b on s.shelfItemId = b.id and s.shelfItemType<>? "
                + "where s.shelfItemType in (?,?,?) and (b.shelfhide is null or b.shelfhide<>1) "
                + "order by s.shelfItemOrder asc", new String[]{String.valueOf(SHELF_ITEM_TYPE_FOLDER),
                String.valueOf(SHELF_ITEM_TYPE_BOOK), String.valueOf(SHELF_ITEM_TYPE_FOLDER), String.valueOf(SHELF_ITEM_TYPE_PLUS)});
    }

    /** The folder rows, in shelf order. */
    public Cursor queryAllShelfFolder() {
        return query(TABLENAME_SHELFITEM, null, "shelfItemType=?", new String[]{String.valueOf(SHELF_ITEM_TYPE_FOLDER)},
                null, null, "shelfItemOrder asc");
    }

    /**
     * The book rows of one folder in their folder order; selection and order may narrow or
     * replace that.
     */
    public Cursor queryShelfItemBooks(String folderName, String selection, String orderBy) {
        // Joined on book-in-folder rows of this class. The caller's selection is appended with
        // "and", and a given orderBy replaces the folder order rather than adding to it. Only the
        // two arguments built here are bound, so selection must carry its values inline.
        return execRawQuery("select b.id AS _id, b.*, s.shelfItemOrderInFolder from " + TABLENAME_BOOKLIST + " b join "
                + TABLENAME_SHELFITEM + " s on s.shelfItemId = b.id and s.shelfItemType=? "
                + "where s.shelfItemClass=? and b.shelfhide<>1" + (TextUtils.isEmpty(selection) ? "" : " and " + selection)
                + " order by " + (TextUtils.isEmpty(orderBy) ? "s.shelfItemOrderInFolder asc" : orderBy),
                new String[]{String.valueOf(SHELF_ITEM_TYPE_BOOK_IN_FOLDER), folderName});
    }

    /** The books at the shelf's top level (in no folder), in shelf order. */
    public Cursor queryAllBookWithoutCategory() {
        // Only type 1 rows join, so books inside folders are not listed here.
        return execRawQuery("select b.id AS _id, b.* from " + TABLENAME_BOOKLIST + " b join " + TABLENAME_SHELFITEM
                + " s on s.shelfItemId = b.id and s.shelfItemType=? where b.shelfhide<>1 order by s.shelfItemOrder asc",
                new String[]{String.valueOf(SHELF_ITEM_TYPE_BOOK)});
    }

    public void updateShelfItemFolderQuanPin(String folderName, String pinyin) {
        ContentValues values = new ContentValues();
        values.put("item_ext_txt1", pinyin);
        update(TABLENAME_SHELFITEM, values, "shelfItemType=? and shelfItemClass=?",
                new String[]{String.valueOf(SHELF_ITEM_TYPE_FOLDER), folderName});
    }

    /**
     * Moves the book into the folder (made when missing), first in it; a class that names no
     * folder moves it to the top of the shelf. A folder left empty goes.
     */
    public synchronized void moveBookToFolder(long id, String folderName) {
        // A class that names no folder is stored as CLASS_SHELF, so the book row and its shelf row
        // agree.
        String className = isFolderTypeBookShelf(folderName) ? folderName : CLASS_SHELF;
        beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("class", className);
            update(TABLENAME_BOOKLIST, values, "id=?", new String[]{String.valueOf(id)});
            // Removal precedes placing, since removing afterwards would drop the new row as well.
            // Example: a book alone in folder A and moved to A is removed, A's folder row is
            // dropped as empty, and putOnShelf makes A again, now first on the shelf.
            removeFromShelf(id);
            putOnShelf(id, className);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    private boolean folderExists(String folderName) {
        // Matches folder rows by class name only.
        Cursor cursor = query(TABLENAME_SHELFITEM, new String[]{"shelfItemClass"}, "shelfItemType=? and shelfItemClass=?",
                new String[]{String.valueOf(SHELF_ITEM_TYPE_FOLDER), folderName}, null, null, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void putOnShelf(long id, String className) {
        if (isFolderTypeBookShelf(className)) {
            // The folder row is made only when none has this name, so several books share one
            // folder row.
            if (!folderExists(className)) {
                // The new folder gets shelfItemId -1 and order-in-folder -1 and sits before
                // everything at the top level.
                insertShelfItem(-1L, SHELF_ITEM_TYPE_FOLDER, minOrder(null) - 1, -1, className);
            }
            // Inside a folder only the folder order counts; the top-level order is set to -1.
            insertShelfItem(id, SHELF_ITEM_TYPE_BOOK_IN_FOLDER, -1, minOrder(className) - 1, className);
        } else {
            insertShelfItem(id, SHELF_ITEM_TYPE_BOOK, minOrder(null) - 1, -1, CLASS_SHELF);
        }
    }

    /** Drops the book's shelf rows, then the folders that no book is left in. */
    private void removeFromShelf(long id) {
        // Without the table nothing is deleted, so deleteBook still works before the shelf table
        // is made.
        if (!queryShelfItemTableExist()) {
            return;
        }
        // Folder rows are kept even when their shelfItemId matched, since a folder's id is not a
        // book id.
        delete(TABLENAME_SHELFITEM, "shelfItemId=? and shelfItemType<>?",
                new String[]{String.valueOf(id), String.valueOf(SHELF_ITEM_TYPE_FOLDER)});
        // Then every folder whose class no book-in-folder row still names is deleted; after the
        // last book of folder A leaves, A's folder row goes.
        execSQL("delete from " + TABLENAME_SHELFITEM + " where shelfItemType=? and shelfItemClass not in "
                        + "(select shelfItemClass from " + TABLENAME_SHELFITEM + " where shelfItemType=?)",
                new Object[]{SHELF_ITEM_TYPE_FOLDER, SHELF_ITEM_TYPE_BOOK_IN_FOLDER});
    }

    /**
     * The lowest order at the top level (className null) or inside the folder; new items go
     * before it. 1000001 when there is none, as the first shelf build starts there.
     */
    private int minOrder(String className) {
        // The top-level minimum covers books and folders; the tile's order does not count.
        Cursor cursor = className == null
                ? execRawQuery("select min(shelfItemOrder) from " + TABLENAME_SHELFITEM + " where shelfItemType in (?,?)",
                new String[]{String.valueOf(SHELF_ITEM_TYPE_BOOK), String.valueOf(SHELF_ITEM_TYPE_FOLDER)})
                : execRawQuery("select min(shelfItemOrderInFolder) from " + TABLENAME_SHELFITEM
                + " where shelfItemType=? and shelfItemClass=?", new String[]{String.valueOf(SHELF_ITEM_TYPE_BOOK_IN_FOLDER), className});
        try {
            // min() over no rows still gives one row holding null, hence the isNull check.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
            // Example: an empty shelf gives 1000001, so the first item takes 1000000 and the next
            // 999999.
            return 1000001;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // ---------------------------------------------------------------- rows

    private BookItem firstBook(String selection, String[] args) {
        Cursor cursor = query(TABLENAME_BOOKLIST, null, selection, args, null, null, null);
        try {
            // No matching row, or no database, gives null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            BookItem item = new BookItem();
            item.mID = cursor.getLong(cursor.getColumnIndex("id"));
            item.mBookID = integer(cursor, "bookid");
            item.mFile = string(cursor, "path");
            item.mName = string(cursor, "name");
            item.mAuthor = string(cursor, "author");
            item.mCoverPath = string(cursor, "coverpath");
            item.mType = integer(cursor, "type");
            item.mClass = string(cursor, "class");
            item.mReadTime = cursor.getLong(cursor.getColumnIndex("readlasttime"));
            item.mReadPosition = string(cursor, "readposition");
            // The percent is stored as text and parsed here; see percent().
            item.mReadPercent = percent(string(cursor, "readpercent"));
            item.mDownStatus = integer(cursor, "downstatus");
            item.mDownTotalSize = integer(cursor, "downtotalsize");
            item.mNewChapCount = integer(cursor, "newchapcount");
            item.mChapterCount = integer(cursor, "ext_int2");
            item.mPinYin = string(cursor, "pinyin");
            item.mPinYinAll = string(cursor, "ext_txt3");
            return item;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static ContentValues toValues(BookItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.mName);
        values.put("path", item.mFile);
        values.put("author", item.mAuthor);
        values.put("coverpath", item.mCoverPath);
        values.put("type", item.mType);
        values.put("bookid", item.mBookID);
        // An empty class is stored as CLASS_SHELF, so every stored book has a class
        // isFolderTypeBookShelf can judge.
        values.put("class", TextUtils.isEmpty(item.mClass) ? CLASS_SHELF : item.mClass);
        values.put("readlasttime", item.mReadTime);
        values.put("readposition", item.mReadPosition);
        // An unread book keeps no percent, so the shelf shows no progress for it.
        values.put("readpercent", item.mReadPercent > 0 ? String.valueOf(item.mReadPercent) : "");
        values.put("downstatus", item.mDownStatus);
        values.put("downtotalsize", item.mDownTotalSize);
        values.put("newchapcount", item.mNewChapCount);
        values.put("ext_int2", item.mChapterCount);
        // Both pinyin columns are filled from the name when the item has none, so each written row
        // carries them.
        values.put("pinyin", TextUtils.isEmpty(item.mPinYin) ? core.getPinYinStr(item.mName) : item.mPinYin);
        values.put("ext_txt3", TextUtils.isEmpty(item.mPinYinAll) ? SearchLocalBookUtil.getPinYin(item.mName) : item.mPinYinAll);
        return values;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) or a null value gives "", so callers never get null from
        // here.
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    private static float percent(String text) {
        try {
            // "12.5 %" becomes "12.5 " and then 12.5; "" and text that is no number give 0.
            return text.isEmpty() ? 0f : Float.parseFloat(text.replace("%", "").trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static int integer(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives 0 rather than a read at index -1.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    private static List<ColumnDef> bookColumns() {
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("id", "integer primary key autoincrement"));
        // The unique path is what makes insertBook fail for a second book at the same path.
        columns.add(new ColumnDef("path", "text unique"));
        columns.add(new ColumnDef("name", "text"));
        columns.add(new ColumnDef("author", "text"));
        columns.add(new ColumnDef("coverpath", "text"));
        columns.add(new ColumnDef("coverusedef", "integer default 0"));
        columns.add(new ColumnDef("type", "integer default 0"));
        columns.add(new ColumnDef("bookid", "integer default 0"));
        columns.add(new ColumnDef("class", "text"));
        columns.add(new ColumnDef("readlasttime", "integer default 0"));
        columns.add(new ColumnDef("readsummary", "text"));
        columns.add(new ColumnDef("readposition", "text"));
        columns.add(new ColumnDef("readpercent", "text"));
        columns.add(new ColumnDef("newchapcount", "integer default 0"));
        columns.add(new ColumnDef("downstatus", "integer default 0"));
        columns.add(new ColumnDef("downtotalsize", "integer default 0"));
        columns.add(new ColumnDef("bookstatus", "integer default 0"));
        columns.add(new ColumnDef("shelfhide", "integer default 0"));
        columns.add(new ColumnDef("pinyin", "text"));
        columns.add(new ColumnDef("ext_txt3", "text"));
        columns.add(new ColumnDef("ext_int2", "integer default 0"));
        columns.add(new ColumnDef("resource_type", "integer default 0"));
        columns.add(new ColumnDef("resource_name", "text"));
        columns.add(new ColumnDef("resource_id", "integer default 0"));
        columns.add(new ColumnDef("resource_version", "integer default 0"));
        return columns;
    }

    private static List<ColumnDef> shelfItemColumns() {
        List<ColumnDef> columns = new ArrayList<>();
        // No key column: a book's place is found by shelfItemId together with shelfItemType.
        columns.add(new ColumnDef("shelfItemId", "integer"));
        columns.add(new ColumnDef("shelfItemType", "integer"));
        columns.add(new ColumnDef("shelfItemOrder", "integer"));
        columns.add(new ColumnDef("shelfItemOrderInFolder", "integer"));
        columns.add(new ColumnDef("shelfItemClass", "text"));
        columns.add(new ColumnDef("item_ext_txt1", "text"));
        return columns;
    }

    // ── Bookmarks (marklist) ─────────────────────────────────────────────────

    public synchronized long insertBookMark(BookMark mark) {
        ContentValues values = new ContentValues();
        values.put("bookid", mark.mBookID);
        values.put("position", mark.mPositon);
        values.put("percent", mark.mPercent);
        values.put("summary", mark.mSummary);
        values.put("style", mark.mStyle);
        values.put("date", mark.mDate);
        // mark.mID becomes -1 when the insert fails.
        long id = insert(TABLENAME_MARKLIST, null, values);
        mark.mID = id;
        return id;
    }

    /** A book's bookmarks, newest first. */
    public ArrayList<BookMark> queryBookMarksA(long bookId) {
        ArrayList<BookMark> marks = new ArrayList<>();
        Cursor cursor = query(TABLENAME_MARKLIST, null, "bookid=?", new String[]{String.valueOf(bookId)}, null, null,
                "date desc, id desc");
        if (cursor == null) {
            return marks;
        }
        try {
            while (cursor.moveToNext()) {
                BookMark mark = new BookMark();
                mark.mID = cursor.getLong(cursor.getColumnIndex("id"));
                mark.mBookID = cursor.getLong(cursor.getColumnIndex("bookid"));
                mark.mPositon = string(cursor, "position");
                mark.mPercent = cursor.getFloat(cursor.getColumnIndex("percent"));
                mark.mSummary = string(cursor, "summary");
                mark.mStyle = integer(cursor, "style");
                mark.mDate = cursor.getLong(cursor.getColumnIndex("date"));
                marks.add(mark);
            }
        } finally {
            cursor.close();
        }
        return marks;
    }

    public boolean queryByUniQuecheckBookMarkExsit(long bookId, String position) {
        Cursor cursor = query(TABLENAME_MARKLIST, new String[]{"id"}, "bookid=? and position=?",
                new String[]{String.valueOf(bookId), String.valueOf(position)}, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            // True when any bookmark at this position exists for the book.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized boolean deleteBookMark(long id) {
        // True only when a row was actually removed.
        return delete(TABLENAME_MARKLIST, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    public synchronized boolean deleteBookMark(long bookId, String position) {
        return delete(TABLENAME_MARKLIST, "bookid=? and position=?",
                new String[]{String.valueOf(bookId), String.valueOf(position)}) > 0;
    }

    public synchronized boolean deleteBookMarkByBookId(long bookId) {
        return delete(TABLENAME_MARKLIST, "bookid=?", new String[]{String.valueOf(bookId)}) > 0;
    }

    // ── Highlights and their ideas (highlight) ───────────────────────────────

    private static ContentValues toValues(BookHighLight h) {
        ContentValues values = new ContentValues();
        values.put("bookid", h.bookId);
        values.put("positionstart", h.positionS);
        values.put("positionend", h.positionE);
        values.put("positionstartl", h.positionSL);
        values.put("positionendl", h.positionEL);
        values.put("summary", h.summary);
        values.put("remark", h.remark);
        values.put("color", h.color);
        values.put("style", h.style);
        values.put("uniquecheck", h.unique);
        // A highlight without an idea stores a new ParagraphIdeaBean's values in the note, chapter
        // and paragraph columns.
        ParagraphIdeaBean idea = h.mIdea == null ? new ParagraphIdeaBean() : h.mIdea;
        values.put("notetype", idea.noteType);
        values.put("chapterid", idea.chapterId);
        values.put("paragraphid", idea.paragraphId);
        values.put("paragraphoffset", idea.paragraphOffset);
        return values;
    }

    public synchronized long insertHighLight(BookHighLight h) {
        long id = insert(TABLENAME_HIGHLIGHT, null, toValues(h));
        h.id = id;
        return id;
    }

    public synchronized boolean updateHighLight(BookHighLight h) {
        // Matches on h.id, so the highlight must come from insertHighLight or queryHighLights.
        return update(TABLENAME_HIGHLIGHT, toValues(h), "id=?", new String[]{String.valueOf(h.id)}) > 0;
    }

    public synchronized boolean deleteHighLight(long id) {
        return delete(TABLENAME_HIGHLIGHT, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    public synchronized boolean deleteHighLightByBookId(long bookId) {
        return delete(TABLENAME_HIGHLIGHT, "bookid=?", new String[]{String.valueOf(bookId)}) > 0;
    }

    /** A book's highlights in the order they were made. */
    public ArrayList<BookHighLight> queryHighLightsList(long bookId) {
        return queryHighLights("bookid=?", new String[]{String.valueOf(bookId)});
    }

    /** Highlights made before ideas had a chapter: those of chapter 0. */
    public ArrayList<BookHighLight> queryOldHighLightList(long bookId) {
        // Only rows whose chapter column is 0.
        return queryHighLights("bookid=? and chapterid=0", new String[]{String.valueOf(bookId)});
    }

    /** A book's highlights by chapter, then by paragraph; those of chapter 0 are left out. */
    public HashMap<Integer, HashMap<Double, ParagraphHighLights>> queryHighLightMap(long bookId) {
        HashMap<Integer, HashMap<Double, ParagraphHighLights>> map = new HashMap<>();
        // Chapter 0 rows are skipped; mIdea is always set by queryHighLights, so it can be read
        // without a null check.
        for (BookHighLight h : queryHighLights("bookid=? and chapterid<>0", new String[]{String.valueOf(bookId)})) {
            // Example: highlights at (chapter 3, paragraph 2.0), (3, 2.0) and (4, 1.0) give {3:
            // {2.0: two highlights}, 4: {1.0: one}}, each group in id order.
            HashMap<Double, ParagraphHighLights> chapter = map.get(h.mIdea.chapterId);
            if (chapter == null) {
                chapter = new HashMap<>();
                map.put(h.mIdea.chapterId, chapter);
            }
            ParagraphHighLights paragraph = chapter.get(h.mIdea.paragraphId);
            if (paragraph == null) {
                paragraph = new ParagraphHighLights();
                chapter.put(h.mIdea.paragraphId, paragraph);
            }
            paragraph.addHighLight(h);
        }
        return map;
    }

    private ArrayList<BookHighLight> queryHighLights(String selection, String[] args) {
        ArrayList<BookHighLight> list = new ArrayList<>();
        // Ordered by id, that is by insertion.
        Cursor cursor = query(TABLENAME_HIGHLIGHT, null, selection, args, null, null, "id");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                BookHighLight h = new BookHighLight();
                h.id = cursor.getLong(cursor.getColumnIndex("id"));
                h.bookId = cursor.getLong(cursor.getColumnIndex("bookid"));
                h.positionS = string(cursor, "positionstart");
                h.positionE = string(cursor, "positionend");
                h.positionSL = cursor.getLong(cursor.getColumnIndex("positionstartl"));
                h.positionEL = cursor.getLong(cursor.getColumnIndex("positionendl"));
                h.summary = string(cursor, "summary");
                h.remark = string(cursor, "remark");
                // The simple-format remark starts as the stored remark.
                h.remarkSimpleFormat = h.remark;
                h.color = integer(cursor, "color");
                h.style = cursor.getLong(cursor.getColumnIndex("style"));
                h.unique = string(cursor, "uniquecheck");
                h.mIdea = new ParagraphIdeaBean();
                h.mIdea.noteType = integer(cursor, "notetype");
                h.mIdea.chapterId = integer(cursor, "chapterid");
                h.mIdea.paragraphId = cursor.getDouble(cursor.getColumnIndex("paragraphid"));
                h.mIdea.paragraphOffset = integer(cursor, "paragraphoffset");
                list.add(h);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static List<ColumnDef> markColumns() {
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("id", "integer primary key autoincrement"));
        columns.add(new ColumnDef("bookid", "integer"));
        columns.add(new ColumnDef("position", "text"));
        columns.add(new ColumnDef("percent", "real default 0"));
        columns.add(new ColumnDef("summary", "text"));
        columns.add(new ColumnDef("style", "integer default 0"));
        columns.add(new ColumnDef("date", "integer default 0"));
        return columns;
    }

    private static List<ColumnDef> ideaCountColumns() {
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("bookid", "integer"));
        columns.add(new ColumnDef("chapterid", "integer"));
        columns.add(new ColumnDef("paragraphoffset", "real"));
        columns.add(new ColumnDef("count", "integer default 0"));
        columns.add(new ColumnDef("fromuser", "integer default 0"));
        return columns;
    }

    private static List<ColumnDef> ideaColumns() {
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("ideaid", "text"));
        columns.add(new ColumnDef("bookid", "integer"));
        columns.add(new ColumnDef("chapterid", "integer"));
        columns.add(new ColumnDef("paragraphid", "real"));
        columns.add(new ColumnDef("uniquecheck", "text"));
        columns.add(new ColumnDef("userid", "text"));
        columns.add(new ColumnDef("nick", "text"));
        columns.add(new ColumnDef("content", "text"));
        columns.add(new ColumnDef("chapterkey", "text"));
        columns.add(new ColumnDef("time", "integer default 0"));
        columns.add(new ColumnDef("topicid", "text"));
        columns.add(new ColumnDef("circleid", "text"));
        columns.add(new ColumnDef("likenum", "integer default 0"));
        columns.add(new ColumnDef("liked", "integer default 0"));
        return columns;
    }

    private static List<ColumnDef> highLightColumns() {
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("id", "integer primary key autoincrement"));
        columns.add(new ColumnDef("bookid", "integer"));
        columns.add(new ColumnDef("positionstart", "text"));
        columns.add(new ColumnDef("positionend", "text"));
        columns.add(new ColumnDef("positionstartl", "integer default 0"));
        columns.add(new ColumnDef("positionendl", "integer default 0"));
        columns.add(new ColumnDef("summary", "text"));
        columns.add(new ColumnDef("remark", "text"));
        columns.add(new ColumnDef("color", "integer default 0"));
        columns.add(new ColumnDef("style", "integer default 0"));
        columns.add(new ColumnDef("uniquecheck", "text"));
        columns.add(new ColumnDef("notetype", "integer default 0"));
        columns.add(new ColumnDef("chapterid", "integer default 0"));
        columns.add(new ColumnDef("paragraphid", "real default 0"));
        columns.add(new ColumnDef("paragraphoffset", "integer default 0"));
        return columns;
    }

    /**
     * Opens book.db and makes the book table; the shelf table is made by the shelf's first build
     * (ShelfItemInitializer).
     */
    public class Helper extends SQLiteOpenHelper {
        public Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Only the book table is made when the file is new; onOpen, which SQLiteOpenHelper also
         * runs after onCreate, adds the others.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(generateCreateTableSql(TABLENAME_BOOKLIST, bookColumns()));
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Create-if-not-exists makes repeating this on every open harmless, and an older file
            // gains the tables it lacked.
            db.execSQL(generateCreateTableSql(TABLENAME_MARKLIST, markColumns()));
            db.execSQL(generateCreateTableSql(TABLENAME_HIGHLIGHT, highLightColumns()));
            db.execSQL(generateCreateTableSql(TABLENAME_IDEA, ideaColumns()));
            db.execSQL(generateCreateTableSql(TABLENAME_IDEA_COUNT, ideaCountColumns()));
            // The history table, in a new database and in one made before it existed.
            db.execSQL("create table if not exists " + TABLENAME_HISTORY
                    + " (_id integer primary key autoincrement, info text)");
        }

        /**
         * Nothing to migrate while the version stays 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---------------------------------------------------------------- history

    public static final String TABLENAME_HISTORY = "history";

    public synchronized long insertHistory(app.download5.HistoryRecord record) {
        ContentValues values = new ContentValues();
        // Only info is stored; the autoincrement key gives the id.
        values.put("info", record.info);
        return insert(TABLENAME_HISTORY, null, values);
    }

    public synchronized void deleteHistory(String info) {
        // Removes every row with this info, not only one.
        delete(TABLENAME_HISTORY, "info=?", new String[]{info});
    }

    public synchronized void deleteHistory(int recordId) {
        delete(TABLENAME_HISTORY, "_id=?", new String[]{String.valueOf(recordId)});
    }

    /** History rows, newest first unless an order is given. */
    public Cursor queryHistory(String selection, String orderBy) {
        // selection is run with no arguments, so its values must be inline; a null selection
        // returns all rows.
        return query(TABLENAME_HISTORY, null, selection, null, null, null, orderBy == null ? "_id desc" : orderBy);
    }
}
