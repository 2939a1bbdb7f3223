package com.torbedor.iReader.read.Config;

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
}
