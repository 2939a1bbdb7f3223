package app.readtime;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Flags of the shelf's reading-statistics tips (read time, local books, read history), kept in the
 * app's settings.
 */
public class ReadStatistics {
    public static final String KEY_PREFIX = "read_statistics_";
    private static final ReadStatistics instance = new ReadStatistics();

    public static ReadStatistics getInstance() {
        return instance;
    }

    public void setFlag(String name, boolean value) {
        SPHelper.getInstance().setBoolean(KEY_PREFIX + name, value);
    }
}
