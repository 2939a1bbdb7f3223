/*
 * Stores bookmarks in a local SQLite table, each row holding a file identity, a page index and an
 * added time, through a process-wide helper reached with getInstance. Writes and single-row reads
 * are synchronized on the helper, while queryBookmarks hands an open cursor to the caller and
 * cursorToBookmark turns the current cursor row into a Bookmark. It also deletes annotation
 * drawing directories on a background thread and rewrites every row of a separate status table.
 */
package app.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/**
 * 书签
 */
public class BookmarkDbHelper extends SQLiteOpenHelper {
    /**
     * Schema names and the table DDL; the _id key is generated by SQLite, so inserts only supply
     * the data columns.
     */
    public class Columns {
        // 数据库基本信息
        public static final int DB_VERSION = 1;
        public static final String DB_NAME = "db_local_bookmarks";

        public static final String TABLE_NAME = "t_local_bookmarks";
        public static final String COLUMN_FILE_IDENTITY = "fileidentity";
        public static final String COLUMN_PAGE_INDEX = "pageindex";
        public static final String COLUMN_ADDED_TIME = "addedtime";
        public static final String COLUMN_TAG = "tag";
        public static final String COLUMN_EXT_FIELD = "extfield";

        // 创建书签表
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + " ("
                + "_id"                         + " integer primary key autoincrement, "
                + COLUMN_FILE_IDENTITY          + " text, "
                + COLUMN_PAGE_INDEX             + " integer, "
                + COLUMN_ADDED_TIME             + " integer, "
                + COLUMN_EXT_FIELD              + " text"
                + ");"; // 预留扩展字段
    }

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed helper
     * from any thread.
     */
    public static volatile BookmarkDbHelper instance;
    public BookmarkDbHelper(Context context) {
        super(context, Columns.DB_NAME, null, Columns.DB_VERSION);
    }
    
    /**
     * Builds the helper on first call with the application context, so callers need no Context;
     * the second null check inside the lock stops two threads from each creating one.
     */
    public static BookmarkDbHelper getInstance() {
        if (instance == null) {
            synchronized (BookmarkDbHelper.class) {
                if (instance == null) {
                    instance = new BookmarkDbHelper(APP.getAppContext());
                }
            }
        }
        return instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Runs only when the database file is first created; the if not exists guard makes a
    	// repeat harmless.
    	db.execSQL(Columns.CREATE_TABLE_SQL);
    }

    /**
     * With DB_VERSION at 1 there is no migration, and a version change leaves the existing table
     * as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void deleteAll() {
    	SQLiteDatabase db = super.getWritableDatabase();
        // A null where clause removes every row of the table.
        db.delete(Columns.TABLE_NAME, null, null);
    }
    
    public synchronized void deleteBookmark(Bookmark bookmark) {
    	SQLiteDatabase db = super.getWritableDatabase();
        // Matches on both identity and page; the page is bound as text and the column's integer
        // affinity converts it for comparison, so page 5 binds "5" and still matches. Every
        // duplicate row for that pair is removed.
        db.delete(Columns.TABLE_NAME, 
        		Columns.COLUMN_FILE_IDENTITY + "=? and " + Columns.COLUMN_PAGE_INDEX + "=?", 
        		new String[] { bookmark.getFileIdentity(), "" + bookmark.getPageIndex() });
    }
    
    public synchronized void deleteBookmarksOf(String fileIdentity) {
    	SQLiteDatabase db = super.getWritableDatabase();
    	db.delete(Columns.TABLE_NAME, 
        		Columns.COLUMN_FILE_IDENTITY + "=?", 
        		new String[] { fileIdentity });
    }
    
    /**
     * Reads the row the cursor currently points at, finding columns by name, so any projection
     * with these three columns works; the cursor must already be positioned on a row.
     */
    public synchronized Bookmark cursorToBookmark(Cursor cursor) {
    	Bookmark bookmark = new Bookmark();

        int columnAddedTime = cursor.getColumnIndex(Columns.COLUMN_ADDED_TIME);
        int columnFileIden = cursor.getColumnIndex(Columns.COLUMN_FILE_IDENTITY);

        int columnPageIndex = cursor.getColumnIndex(Columns.COLUMN_PAGE_INDEX);
        long addedTime = cursor.getLong(columnAddedTime);
        String fileIden = cursor.getString(columnFileIden);
        int pageIndex = cursor.getInt(columnPageIndex);
        
        bookmark.setAddedTime(addedTime);
        bookmark.setFileIdentity(fileIden);
        bookmark.setPageIndex(pageIndex);
        
        return bookmark;
    }
    
    /**
     * Adds a row without checking for an existing bookmark on the same page; getBookmark reads
     * only the first matching row when several exist.
     */
    public synchronized void insertBookmark(Bookmark bookmark) {
    	SQLiteDatabase db = super.getWritableDatabase();
    	ContentValues cv = new ContentValues();
		cv.put(Columns.COLUMN_ADDED_TIME, bookmark.getAddedTime());
		cv.put(Columns.COLUMN_FILE_IDENTITY, bookmark.getFileIdentity());
        cv.put(Columns.COLUMN_PAGE_INDEX, bookmark.getPageIndex());
        db.insert(Columns.TABLE_NAME, null, cv);
    }
    
    /**
     * Returns null both when no row matches and when reading fails, the failure being logged; the
     * finally block closes the cursor on every path, including the early return.
     */
    public synchronized Bookmark getBookmark(String fileIden, int pageIndex) {
    	SQLiteDatabase db = super.getWritableDatabase();
    	Cursor cursor = db.query(Columns.TABLE_NAME, null, 
    			Columns.COLUMN_FILE_IDENTITY + "=? and " + Columns.COLUMN_PAGE_INDEX + "=?", 
    			new String[] { fileIden, "" + pageIndex }, null, null, null);
    	try {
            if (cursor.getCount() == 0)
            	return null;
			cursor.moveToFirst();
			return cursorToBookmark(cursor);
    	} catch (Exception e) {
    		LOG.E("spy", e.toString());
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the rows for one file, newest first by added time; the caller owns the cursor and
     * must close it, and can read each row with cursorToBookmark.
     */
    public Cursor queryBookmarks(String fileIden) {
    	SQLiteDatabase db = super.getWritableDatabase();
    	Cursor cursor = db.query(Columns.TABLE_NAME, null, 
    			Columns.COLUMN_FILE_IDENTITY + "=?", 
    			new String[] { fileIden }, null, null, Columns.COLUMN_ADDED_TIME + " desc");
    	return cursor;
    }
    
    /**
     * 删除手绘笔记保存的图片目录
     *
     * @param filePath 文件路径
     */
    public void deleteAnnotationDrawings(final String filePath) {
        // The scan and deletion run on a new thread so the caller returns at once; an exception is
        // printed and the rest of the scan is abandoned.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // Builds the match key from the file name: lowercased, the 《 and 》 marks
                    // removed and .pdf dropped, so /books/《Moon》.PDF gives moon.
                    String mName = new File(filePath).getName().toLowerCase().replace("《", "").replace("》",
                            "").replace(".pdf", "");
                    File dir = new File(PATH.getAnnotationDrawingDataBaseDir());
                    File[] fileList = dir.listFiles();
                    for (File file : fileList) {
                        // Only directories are considered; plain files in the drawing base
                        // directory are left alone.
                        if (file.isDirectory()) {
                            // Substring test on the directory name: any drawing directory whose name
                            // contains the key is deleted.
                            if (file.getName().contains(mName)) {
                                FILE.deleteDirectory(file);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * switch reflow and format
     */
    public static final String TABLE_STATUS = "status";
    public static final String COLUMN_IS_PORTRAIT = "isportrait";
    public static final int PORTRAIT_FALSE = 0;
    public static final String COLUMN_REFLOW_FLIP = "reflowflip";
    public static final int REFLOW_FLIP = 1;
    public static final String COLUMN_FORMAT_FLIP = "formatflip";
    public static final int FLIP_NONE = 0;
    public static final int FLIP_OTHER = 2;
    public static final int FLIP_FOUR = 4;
    public static final int FORMAT_FLIP = 1;

    public static final int FORMAT_FLIP_3 = 3;
    /**
     * Writes the same three values into every row of the status table; returns true only when at
     * least one row changed, and a failed update is logged and reported as false.
     */
    public boolean resetStatus() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_PORTRAIT, PORTRAIT_FALSE);
        values.put(COLUMN_FORMAT_FLIP, FORMAT_FLIP_3);
        values.put(COLUMN_REFLOW_FLIP, REFLOW_FLIP);
        int rows = 0;
        try {
            rows = super.getWritableDatabase().update(TABLE_STATUS, values, null, null);
        } catch (Exception e) {
            LOG.e(e);
        }
        if (rows > 0) {
            return true;
        }
        return false;
    }
}
