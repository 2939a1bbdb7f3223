/*
 * Reads and writes typed values in one SharedPreferences file, opened in private mode under the
 * name given to the constructor. getInstance lazily builds a single shared helper for the default
 * file name, and every setter commits its change with apply().
 */
package com.torbedor.iReader.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * The app's lasting settings, kept in SharedPreferences.
 */
public class SPHelper {
    public static final String NAME = "ireader_sp";
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * helper.
     */
    public static volatile SPHelper instance;
    public SharedPreferences preferences;

    public SPHelper(String name) {
        preferences = APP.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPHelper getInstance() {
        // The outer check skips locking once the helper exists; the inner check stops two threads
        // that both saw null from each building one.
        if (instance == null) {
            synchronized (SPHelper.class) {
                if (instance == null) {
                    instance = new SPHelper(NAME);
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        // apply() updates memory at once and writes disk in the background, so a read right after
        // sees the value but a failed disk write goes unreported.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /** Whether others' ideas are fetched and shown in the reader; on unless turned off. */
    public boolean isIdeaSwitchOn() {
        return getBoolean("idea_switch", true);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }
}
