package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The app's settings, kept in SharedPreferences (SPHelper); here the general part.
 */
public class ConfigMgr {
    public static volatile ConfigMgr instance;
    public GeneralConfig generalConfig;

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

        public GeneralConfig() {
            SPHelper sp = SPHelper.getInstance();
            mBookShlefClassList = sp.getString(KEY_BOOKSHELF_CLASS_LIST, "[]");
            mBookShlefCurrClass = sp.getString(KEY_BOOKSHELF_CURR_CLASS, "");
            mEnableNight = sp.getBoolean(KEY_ENABLE_NIGHT, false);
            mEnablePush = sp.getBoolean(KEY_ENABLE_PUSH, true);
            mReaderSkin = sp.getString(KEY_READER_SKIN, "");
        }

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
