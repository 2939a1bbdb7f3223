package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The reader's settings; night mode follows the app's general setting.
 */
public class ReadConfig {
    /** Shows the text in traditional characters. */
    public boolean mLanguage;
    /** Backs a book's notes up to the cloud on close and restores them on open (signed in). */
    public boolean mEnableAutoCloud = true;
    /** How many chapters after the one read an online book caches. */
    public int mEbk3CacheChapLen = 3;
    /** Whether a new idea is kept to oneself by default. */
    public boolean mEnableSendIdeaOnlyForself;

    public boolean isNightMode() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    /* The comic reader's settings (comicui), each stored under its key. */
    public static final String KEY_ENABLE_SHOW_SYS_BAR = "enableShowSysBar";
    public static final String KEY_ENABLE_SHOW_TOP_INFOBAR = "enableShowTopInfobar";
    public static final String KEY_ENABLE_VOLUME_KEY = "enableVolumeKey";
    public static final String KEY_PROTECT_EYES = "protectEyes";
    public static final String KEY_REST_MIND_TIME = "restMindTime";
    public static final String KEY_CARTOON_DANMU = "cartoonDanmuOpened";

    public boolean mEnableShowSysBar = SPHelper.getInstance().getBoolean(KEY_ENABLE_SHOW_SYS_BAR, false);
    public boolean mEnableShowTopInfobar = SPHelper.getInstance().getBoolean(KEY_ENABLE_SHOW_TOP_INFOBAR, true);
    /** The volume keys turn pages. */
    public boolean mEnableVolumeKey = SPHelper.getInstance().getBoolean(KEY_ENABLE_VOLUME_KEY, true);
    public boolean mProtectEyes = SPHelper.getInstance().getBoolean(KEY_PROTECT_EYES, false);
    public boolean mEnableBitmapEdger;
    /** Minutes of reading before the rest reminder; 0 or less is off. */
    public long mRestMindTime = SPHelper.getInstance().getInt(KEY_REST_MIND_TIME, 0);
    public boolean mCartoonDanmuOpened = SPHelper.getInstance().getBoolean(KEY_CARTOON_DANMU, true);

    public boolean isCartoonDanmuOpened() {
        return mCartoonDanmuOpened;
    }

    public void changeCartoonDanmu(boolean open) {
        mCartoonDanmuOpened = open;
        SPHelper.getInstance().setBoolean(KEY_CARTOON_DANMU, open);
    }

    /** Stores the switch {@code key} (one of the KEY_ names of a boolean) and sets its field. */
    public void changeSwitch(String key, boolean on) {
        SPHelper.getInstance().setBoolean(key, on);
        if (KEY_ENABLE_SHOW_SYS_BAR.equals(key)) {
            mEnableShowSysBar = on;
        } else if (KEY_ENABLE_SHOW_TOP_INFOBAR.equals(key)) {
            mEnableShowTopInfobar = on;
        } else if (KEY_ENABLE_VOLUME_KEY.equals(key)) {
            mEnableVolumeKey = on;
        } else if (KEY_PROTECT_EYES.equals(key)) {
            mProtectEyes = on;
        }
    }

    public void changeRestMindTime(int minutes) {
        mRestMindTime = minutes;
        SPHelper.getInstance().setInt(KEY_REST_MIND_TIME, minutes);
    }
}
