/*
 * Singleton reading-preferences store in its own preference file, apart from the app's settings.
 */
package app.readtime;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Reading preferences (chapter counts and names of shelf books), kept apart from the app's
 * settings.
 */
public class PrefHelper extends SPHelper {
    /**
     * Name of that separate preference file, handed to SPHelper.
     */
    public static final String NAME = "ireader_read_pref";
    public static volatile PrefHelper instance;

    public PrefHelper() {
        super(NAME);
    }

    public static PrefHelper getInstance() {
        // Double-checked locking on the volatile field makes one instance across threads.
        if (instance == null) {
            synchronized (PrefHelper.class) {
                if (instance == null) {
                    instance = new PrefHelper();
                }
            }
        }
        return instance;
    }

    public void putInt(String key, int value) {
        setInt(key, value);
    }

    public void putString(String key, String value) {
        setString(key, value);
    }
}
