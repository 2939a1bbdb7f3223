package com.torbedor.iReader.read.Config;

/**
 * The reader's settings; night mode follows the app's general setting.
 */
public class ReadConfig {
    /** Shows the text in traditional characters. */
    public boolean mLanguage;
    /** Backs a book's notes up to the cloud on close and restores them on open (signed in). */
    public boolean mEnableAutoCloud = true;

    public boolean isNightMode() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }
}
