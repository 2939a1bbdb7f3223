package app.readtime;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;

/**
 * Opens task.db. On create or upgrade it has ReadTimeDbAdapter make the tables on the database being
 * opened, and move the rows of the old read-time tables into the duration tables.
 */
public class TaskDbHelper extends SQLiteOpenHelper {
    public static volatile TaskDbHelper instance;
    /** Set while an upgrade from a version with the old read-time tables runs. */
    public boolean needUpgradeReadTime;
    private SQLiteDatabase opening;

    public static TaskDbHelper getInstance() {
        if (instance == null) {
            synchronized (TaskDbHelper.class) {
                if (instance == null) {
                    instance = new TaskDbHelper();
                }
            }
        }
        return instance;
    }

    private TaskDbHelper() {
        super(APP.getAppContext(), ReadTimeDbAdapter.databaseName, null, ReadTimeDbAdapter.databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        prepareTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        needUpgradeReadTime = oldVersion < ReadTimeDbAdapter.databaseVersion;
        prepareTables(db);
        needUpgradeReadTime = false;
    }

    /**
     * While the database opens, getWritableDatabase hands out the one being opened, so the adapter
     * made here works on it.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return opening != null ? opening : super.getWritableDatabase();
    }

    private void prepareTables(SQLiteDatabase db) {
        opening = db;
        try {
            ReadTimeDbAdapter adapter = new ReadTimeDbAdapter();
            adapter.createTables();
            adapter.upgradeTables();
        } finally {
            opening = null;
        }
    }
}
