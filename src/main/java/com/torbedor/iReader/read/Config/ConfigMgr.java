/*
 * Holds the app's settings objects in one lazily made instance and moves all SharedPreferences
 * entries into and out of a zip. GeneralConfig and ReadConfig are built from SPHelper on first
 * request. restoreFromZipFile rewrites the preferences and drops both objects, so the next getter
 * call rebuilds them from the restored values.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's settings, kept in SharedPreferences (SPHelper); here the general part.
 */
public class ConfigMgr {
    public static volatile ConfigMgr instance;
    public GeneralConfig generalConfig;

    /**
     * This is double-checked locking: because the field is volatile, a thread that sees it
     * non-null can skip the lock and still see a fully built instance.
     */
    public static ConfigMgr getInstance() {
        if (instance == null) {
            synchronized (ConfigMgr.class) {
                if (instance == null) {
                    instance = new ConfigMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized with the reset in restoreFromZipFile, so a caller gets either the old object or
     * one read after the restore.
     */
    public synchronized GeneralConfig getGeneralConfig() {
        if (generalConfig == null) {
            generalConfig = new GeneralConfig();
        }
        return generalConfig;
    }

    public synchronized ReadConfig getReadConfig() {
        if (readConfig == null) {
            readConfig = new ReadConfig();
        }
        return readConfig;
    }

    public ReadConfig readConfig;

    /** The zip entry of saveToZipFile: each setting as [type, value]. */
    public static final String ZIP_ENTRY = "settings.json";

    /** Writes the settings (SPHelper's) into a zip at the path; false when it can't. */
    public boolean saveToZipFile(String path) {
        try {
            JSONObject settings = new JSONObject();
            for (Map.Entry<String, ?> entry : SPHelper.getInstance().preferences.getAll().entrySet()) {
                // A string set becomes a JSON array; every other preference value is stored as it
                // is.
                Object value = entry.getValue() instanceof Set ? new JSONArray((Set<?>) entry.getValue()) : entry.getValue();
                // Each key maps to [simple class name, value], so enableNight true becomes
                // ["Boolean",true]. A set's tag is its class name, which restore handles in its
                // default branch.
                settings.put(entry.getKey(), new JSONArray().put(entry.getValue().getClass().getSimpleName()).put(value));
            }
            FILE.createDirWithFile(path);
            // try-with-resources closes the zip, which writes its central directory; without the
            // close the file would not be a readable zip.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
                out.putNextEntry(new ZipEntry(ZIP_ENTRY));
                out.write(settings.toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException | JSONException e) {
            LOG.e(e);
            return false;
        }
    }

    /** Puts back the settings of a zip that saveToZipFile wrote; the configs read them anew. */
    public boolean restoreFromZipFile(String path) {
        String text = util.ZipExtractor.readZipEntry(path, ZIP_ENTRY);
        // When readZipEntry gives null, nothing is changed and false is returned.
        if (text == null) {
            return false;
        }
        try {
            JSONObject settings = new JSONObject(text);
            SharedPreferences.Editor editor = SPHelper.getInstance().preferences.edit();
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray typed = settings.getJSONArray(key);
                switch (typed.getString(0)) {
                    case "Boolean":
                        editor.putBoolean(key, typed.getBoolean(1));
                        break;
                    case "Integer":
                        editor.putInt(key, typed.getInt(1));
                        break;
                    case "Long":
                        editor.putLong(key, typed.getLong(1));
                        break;
                    // JSONArray has no float getter, so the number is read as a double and
                    // narrowed.
                    case "Float":
                        editor.putFloat(key, (float) typed.getDouble(1));
                        break;
                    case "String":
                        editor.putString(key, typed.getString(1));
                        break;
                    // Any other tag is taken as a string set, and its array's items are read as
                    // strings.
                    default:
                        Set<String> set = new HashSet<>();
                        for (int i = 0; i < typed.getJSONArray(1).length(); i++) {
                            set.add(typed.getJSONArray(1).getString(i));
                        }
                        editor.putStringSet(key, set);
                }
            }
            // commit writes synchronously, so configs rebuilt afterwards read the restored values.
            editor.commit();
            // Objects already handed out keep their old fields; only later getter calls see the
            // restored settings.
            synchronized (this) {
                generalConfig = null;
                readConfig = null;
            }
            return true;
        } catch (JSONException e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * The general settings, loaded when first asked for; each change is stored at once.
     */
    public static class GeneralConfig {
        public static final String KEY_BOOKSHELF_CLASS_LIST = "bookShelfClassList";
        public static final String KEY_BOOKSHELF_CURR_CLASS = "bookShelfCurrClass";
        public static final String KEY_ENABLE_NIGHT = "enableNight";
        public static final String KEY_ENABLE_PUSH = "enablePush";
        public static final String KEY_READER_SKIN = "readerSkin";

        /** The shelf categories as a JSON array of {className, classType}. */
        public String mBookShlefClassList;
        /** The category new books are shelved under. */
        public String mBookShlefCurrClass;
        public boolean mEnableNight;
        /** Whether the user lets the app show pushed messages. */
        public boolean mEnablePush;
        /** The name of the skin (theme) in use. */
        public String mReaderSkin;

        /**
         * Defaults apply to keys never stored: an empty class list "[]", no current class or skin,
         * night mode off and push on.
         */
        public GeneralConfig() {
            SPHelper sp = SPHelper.getInstance();
            mBookShlefClassList = sp.getString(KEY_BOOKSHELF_CLASS_LIST, "[]");
            mBookShlefCurrClass = sp.getString(KEY_BOOKSHELF_CURR_CLASS, "");
            mEnableNight = sp.getBoolean(KEY_ENABLE_NIGHT, false);
            mEnablePush = sp.getBoolean(KEY_ENABLE_PUSH, true);
            mReaderSkin = sp.getString(KEY_READER_SKIN, "");
        }

        /**
         * The field and the preference change together, so a rebuilt GeneralConfig reads the same
         * value.
         */
        public void changeBookShelfClassList(String classList) {
            mBookShlefClassList = classList;
            SPHelper.getInstance().setString(KEY_BOOKSHELF_CLASS_LIST, classList);
        }

        public void changeReaderSkinTo(String skin) {
            mReaderSkin = skin;
            SPHelper.getInstance().setString(KEY_READER_SKIN, skin);
        }
    }
}
