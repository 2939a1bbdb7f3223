package app.conn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The socket push's persisted settings (device token, heartbeat period, message id history), kept
 * in a private SharedPreferences file of the host's Context. Without a Context, reads give the
 * default and writes are skipped.
 */
public class ConfigManager {
    public static final String PREFS_NAME = "nocket_config";
    public static ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences getPrefs() {
        Context context = NetworkProxy.getInstance().getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defValue : prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * An empty value stores defValue instead.
     */
    public void putString(String key, String value, String defValue) {
        putString(key, TextUtils.isEmpty(value) ? defValue : value);
    }

    public long getLong(String key, long defValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defValue : prefs.getLong(key, defValue);
    }

    /**
     * A value of 0 or less stores defValue instead.
     */
    public void putLong(String key, long value, long defValue) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putLong(key, value > 0 ? value : defValue).apply();
        }
    }
}
